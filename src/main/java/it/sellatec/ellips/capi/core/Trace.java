package it.sellatec.ellips.capi.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Hands out the library's slf4j loggers by category name. */
public class Trace
{
  private Trace()
  {
  }

  /**
   * Categories are plain slf4j names. UrlClient logs under "General" unless it is given a logger.
   */
  public static Logger getLogger(String name)
  {
    return LoggerFactory.getLogger(name);
  }
}
