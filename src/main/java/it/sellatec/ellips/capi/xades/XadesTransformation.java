package it.sellatec.ellips.capi.xades;

/**
 * One transform of a reference: the algorithm URI, its value (an XPath expression, or the path
 * of an XSLT file), the XPath Filter 2.0 operation (subtract, intersect, union) and an optional
 * namespace binding for the expression.
 */
public class XadesTransformation
{
  private String algorithm;
  private String value;
  private String filter;
  private String nsPrefix;
  private String nsUri;

  /**
   * Short form: filter and namespace binding are all null.
   */
  public XadesTransformation(String algorithm, String value)
  {
    this(algorithm, null, value, null, null);
  }

  /**
   * Note the argument order: filter comes before value here, unlike the short constructor.
   */
  public XadesTransformation(String algorithm, String filter, String value, String nsPrefix, String nsUri)
  {
    this.algorithm = algorithm;
    this.filter = filter;
    this.value = value;
    this.nsPrefix = nsPrefix;
    this.nsUri = nsUri;
  }

  public String getAlgorithm()
  {
    return algorithm;
  }

  public String getValue()
  {
    return value;
  }

  public String getFilter()
  {
    return filter;
  }

  public String getNsPrefix()
  {
    return nsPrefix;
  }

  public String getNsUri()
  {
    return nsUri;
  }
}
