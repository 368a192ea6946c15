package it.sellatec.ellips.capi.datahandlers.inputs;

import java.io.IOException;
import java.io.InputStream;

/**
 * Data to be signed. Each call of getInputAsNewStream gives a fresh stream over the same bytes;
 * getName is the name a detached reference uses for the data.
 */
public interface InputHandler
{
  /**
   * The caller owns and closes each stream. Repeated calls let the same data be read more than
   * once.
   */
  InputStream getInputAsNewStream() throws IOException;

  String getName();
}
