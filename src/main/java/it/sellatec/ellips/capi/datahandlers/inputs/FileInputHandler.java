package it.sellatec.ellips.capi.datahandlers.inputs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Data to be signed read from a file; its name is the file's name.
 */
public class FileInputHandler implements InputHandler
{
  private final File file;

  public FileInputHandler(File file)
  {
    this.file = file;
  }

  @Override
  public InputStream getInputAsNewStream() throws IOException
  {
    // Each call opens a new stream at the start of the file, and the caller closes it. A missing
    // file fails here, not in the constructor.
    return new FileInputStream(file);
  }

  @Override
  public String getName()
  {
    return file.getName();
  }
}
