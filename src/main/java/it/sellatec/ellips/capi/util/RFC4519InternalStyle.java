package it.sellatec.ellips.capi.util;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500NameStyle;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.RFC4519Style;

/**
 * RFC 4519 name style that also reads what the JDK writes in X509Certificate.getIssuerDN().toString():
 * its keywords (T, IP, DNQ, SURNAME, GENERATION, EMAIL, EMAILADDRESS, S; also BouncyCastle's E) and its
 * double-quoted values, so a stored issuer name parses back to an X500Name equal to the certificate's
 * issuer. "OID.n.n" names are already read by RFC4519Style.
 */
public class RFC4519InternalStyle extends RFC4519Style
{
  public static final X500NameStyle INSTANCE = new RFC4519InternalStyle();

  /**
   * Adds to the inherited lookup table. Keys are lower case because the keyword is lower-cased
   * before lookup.
   */
  @SuppressWarnings("unchecked")
  protected RFC4519InternalStyle()
  {
    defaultLookUp.put("t", BCStyle.T);
    defaultLookUp.put("ip", new ASN1ObjectIdentifier("1.3.6.1.4.1.42.2.11.2.1"));
    defaultLookUp.put("dnq", BCStyle.DN_QUALIFIER);
    defaultLookUp.put("surname", BCStyle.SURNAME);
    defaultLookUp.put("generation", BCStyle.GENERATION);
    defaultLookUp.put("email", BCStyle.EmailAddress);
    defaultLookUp.put("emailaddress", BCStyle.EmailAddress);
    defaultLookUp.put("e", BCStyle.EmailAddress);
    defaultLookUp.put("s", BCStyle.ST);
  }

  @Override
  public RDN[] fromString(String dirName)
  {
    // Quoted values become backslash escapes first, so the inherited parser gets RFC 4514 text.
    return super.fromString(unquote(dirName));
  }

  // Rewrites quoted values ("Foo, Inc.", with \" and \\ inside) as RFC 4514 backslash escapes.
  private static String unquote(String dn)
  {
    // Example: CN="Foo, Inc." becomes CN=Foo\, Inc.
    StringBuilder out = new StringBuilder(dn.length());
    int i = 0;
    while (i < dn.length())
    {
      char c = dn.charAt(i);
      // An escape outside quotes is copied as a pair, so an escaped quote there is never taken as
      // the start of a quoted value.
      if (c == '\\' && i + 1 < dn.length())
      {
        out.append(c).append(dn.charAt(i + 1));
        i += 2;
      }
      else if (c == '"')
      {
        StringBuilder value = new StringBuilder();
        i++;
        while (i < dn.length() && dn.charAt(i) != '"')
        {
          // Inside quotes a backslash only protects the next character. Example: "a\"b" gives the
          // value a"b, which is escaped again below as a\"b.
          if (dn.charAt(i) == '\\' && i + 1 < dn.length())
            i++;
          value.append(dn.charAt(i));
          i++;
        }
        // Skips the closing quote. An unclosed quote takes the rest of the string as the value.
        i++;
        for (int j = 0; j < value.length(); j++)
        {
          char v = value.charAt(j);
          // RFC 4514 requires escaping a leading or trailing space; inner spaces are copied as
          // they are.
          if (",+\"\\<>;=#".indexOf(v) >= 0 || (v == ' ' && (j == 0 || j == value.length() - 1)))
            out.append('\\');
          out.append(v);
        }
      }
      else
      {
        out.append(c);
        i++;
      }
    }
    return out.toString();
  }
}
