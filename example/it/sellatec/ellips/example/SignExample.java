package it.sellatec.ellips.example;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.KeyStoreToken;
import it.sellatec.ellips.capi.xml.SignedXMLEnvelope;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;

/**
 * Signs an XML file (enveloped signature) with a key of a PKCS#12 token, writes the result, then parses it
 * and prints each signer and whether its signature verifies.
 * Arguments: token.p12 PIN alias in.xml out.xml
 */
public class SignExample
{
  public static void main(String[] args) throws Exception
  {
    // Wrong argument count ends with exit status 2 before any token is opened or file is touched.
    if (args.length != 5)
    {
      System.err.println("usage: SignExample token.p12 PIN alias in.xml out.xml");
      System.exit(2);
    }
    // opening the token registers it, so addSigner finds the alias in it
    new KeyStoreToken(args[0], args[1]);

    SignedXMLEnvelope envelope = new SignedXMLEnvelope(SignedXMLEnvelope.ENVELOPED);
    try (InputStream in = new FileInputStream(args[3]))
    {
      // The output file is written by addSigner and then read back below, so args[4] must differ
      // from args[3].
      envelope.addSigner(args[2], "Signature-1", new Date(), in, new FileOutputStream(args[4]));
    }
    System.out.println("signed " + args[3] + " into " + args[4]);

    SignedXMLEnvelope parsed;
    try (InputStream in = new FileInputStream(args[4]))
    {
      parsed = new SignedXMLEnvelope(in);
    }
    // Signer positions in this array are the indexes that verify and getSigningTime take.
    String[] signers = parsed.listSigners();
    for (int i = 0; i < signers.length; i++)
    {
      String result;
      try
      {
        // Failure is reported by a CapiException, not by a return value, so the message and code
        // are printed instead.
        parsed.verify(i);
        result = "verifies";
      }
      catch (CapiException e)
      {
        result = "does NOT verify: " + e.getMessage() + " (" + e.getErrorCode() + ")";
      }
      // Signers are printed 1-based, while the index passed to the envelope is 0-based.
      System.out.println("signer " + (i + 1) + ": " + signers[i] + ", signed at " + parsed.getSigningTime(i) + ", " + result);
    }
  }
}
