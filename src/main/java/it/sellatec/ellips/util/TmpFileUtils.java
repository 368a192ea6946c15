package it.sellatec.ellips.util;

import java.io.File;
import java.io.IOException;

/** Temporary files in the system temporary folder. */
public class TmpFileUtils
{
  private TmpFileUtils()
  {
  }

  /** Creates a new, empty file with a unique name, like File.createTempFile. */
  public static File createTempFile(String prefix, String suffix) throws IOException
  {
    // Throws IOException when the file cannot be created. The caller must delete it.
    return File.createTempFile(prefix, suffix);
  }
}
