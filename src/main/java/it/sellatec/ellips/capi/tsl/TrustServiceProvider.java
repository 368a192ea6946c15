package it.sellatec.ellips.capi.tsl;

import java.util.Vector;

/**
 * One trust service provider of a trusted list: its name and the services kept from it.
 */
public class TrustServiceProvider
{
  private String name = null;
  /**
   * Starts empty. setTSPService keeps the given Vector itself, so later changes to it show here.
   */
  private Vector<TSPService> services = new Vector<TSPService>();

  public TrustServiceProvider()
  {
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public Vector<TSPService> getTSPService()
  {
    return services;
  }

  public void setTSPService(Vector<TSPService> services)
  {
    this.services = services;
  }
}
