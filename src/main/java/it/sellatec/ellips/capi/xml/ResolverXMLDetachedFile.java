package it.sellatec.ellips.capi.xml;

import it.sellatec.ellips.capi.core.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;

import javax.swing.ProgressMonitor;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.slf4j.Logger;

/**
 * Resolves detached Reference URIs that name existing local files: file: URIs, absolute paths,
 * or paths relative to the base URI. Optionally reports each file to a ProgressMonitor.
 */
public class ResolverXMLDetachedFile extends ResourceResolverSpi
{
  private static final Logger logger = Trace.getLogger("SignedEnvelope");

  private final ProgressMonitor pm;
  private final String[] notes;
  private final int total;
  private int done = 0;

  /**
   * With no monitor, progress() does nothing.
   */
  public ResolverXMLDetachedFile()
  {
    this(null, null, 0);
  }

  /**
   * notes[k] is shown for the k-th resolved file, and its name otherwise. total is the expected
   * file count; 0 or less leaves the bar unchanged.
   */
  public ResolverXMLDetachedFile(ProgressMonitor pm, String[] notes, int total)
  {
    this.pm = pm;
    this.notes = notes;
    this.total = total;
  }

  @Override
  public boolean engineCanResolveURI(ResourceResolverContext context)
  {
    File f = toFile(context.uriToResolve, context.baseUri);
    // Only existing regular files are claimed. A directory or a missing file is left to other
    // resolvers.
    return (f != null) && f.isFile();
  }

  @Override
  public XMLSignatureInput engineResolveURI(ResourceResolverContext context) throws ResourceResolverException
  {
    File f = toFile(context.uriToResolve, context.baseUri);
    if (f == null)
    {
      Object[] args = { "Not a local file: " + context.uriToResolve };
      throw new ResourceResolverException("generic.EmptyMessage", args, context.uriToResolve, context.baseUri);
    }
    // The cancel check runs before the file is opened, so a cancelled monitor stops the work
    // before anything is read.
    progress(f);
    try
    {
      // The stream goes to XMLSignatureInput and is not closed in this method.
      XMLSignatureInput result = new XMLSignatureInput(new FileInputStream(f));
      result.setSecureValidation(context.secureValidation);
      // The source is the absolute file: URI, not the reference as written.
      result.setSourceURI(f.toURI().toString());
      if (logger.isDebugEnabled())
        logger.debug("[engineResolveURI] " + context.uriToResolve + " -> " + f.getPath());
      return result;
    }
    catch (IOException e)
    {
      throw new ResourceResolverException(e, context.uriToResolve, context.baseUri, "generic.EmptyMessage");
    }
  }

  // Throws RuntimeException("Interrupted by user") when the monitor was cancelled.
  private void progress(File f)
  {
    if (pm == null)
      return;
    // Unchecked, so it passes through methods that declare only ResourceResolverException.
    if (pm.isCanceled())
      throw new RuntimeException("Interrupted by user");
    if ((notes != null) && (done < notes.length) && (notes[done] != null))
      pm.setNote(notes[done]);
    else
      pm.setNote(f.getName());
    done++;
    if (total > 0)
      pm.setProgress(pm.getMinimum() + (int) ((long) (pm.getMaximum() - pm.getMinimum()) * Math.min(done, total) / total));
  }

  /**
   * URL-decodes a Reference URI. setDetachedURI stores relative URIs URL-encoded (':' becomes %3A);
   * a URI that still holds a ':' is absolute and left as it is. A '+' stays a '+'.
   */
  static String decodeURI(String uri)
  {
    if (uri.indexOf(':') >= 0)
      return uri;
    try
    {
      // '+' is protected first because URLDecoder turns it into a space. Example: "a+b%20c"
      // becomes "a+b c".
      return URLDecoder.decode(uri.replace("+", "%2B"), "UTF-8");
    }
    catch (IllegalArgumentException e)
    {
      return uri;
    }
    catch (UnsupportedEncodingException e)
    {
      return uri;
    }
  }

  /** The local file a Reference URI names, or null when it names none (same-document, other schemes). */
  private static File toFile(String uri, String baseUri)
  {
    if ((uri == null) || uri.isEmpty() || uri.startsWith("#"))
      return null;
    String path = decodeURI(uri);
    if (isFileURI(path))
      return fileOf(path);
    if (hasScheme(path))
      return null;
    // Absolute paths, and relative ones without a base, are used as they are, relative to the
    // working directory.
    if (new File(path).isAbsolute() || (baseUri == null) || baseUri.isEmpty())
      return new File(path);
    File base;
    if (isFileURI(baseUri))
      base = fileOf(baseUri);
    else if (hasScheme(baseUri))
      return null;
    else
      base = new File(baseUri);
    if (base == null)
      return null;
    // A base naming a file, e.g. /d/sig.xml with "a.txt", gives /d/a.txt. A bare file name has a
    // null parent, which leaves path relative to the working directory.
    if (!baseUri.endsWith("/") && !base.isDirectory())
      base = base.getParentFile();
    return new File(base, path);
  }

  private static boolean isFileURI(String s)
  {
    return s.regionMatches(true, 0, "file:", 0, 5);
  }

  // A scheme of two or more characters (a single letter is a drive).
  private static boolean hasScheme(String s)
  {
    int colon = s.indexOf(':');
    // Example: "C:\a.txt" has its colon at index 1 and counts as a path, while "urn:x" has a
    // scheme and gives null.
    return (colon > 1) && s.substring(0, colon).matches("[A-Za-z][A-Za-z0-9+.-]*");
  }

  private static File fileOf(String fileUri)
  {
    try
    {
      // new File(URI) accepts only an absolute, hierarchical file: URI without authority, query or
      // fragment; anything else throws.
      return new File(new URI(fileUri));
    }
    catch (Exception e)
    {
      // not a well-formed URI (e.g. spaces): take the path as written
      try
      {
        return new File(new URL(fileUri).getPath());
      }
      catch (IOException e2)
      {
        return null;
      }
    }
  }
}
