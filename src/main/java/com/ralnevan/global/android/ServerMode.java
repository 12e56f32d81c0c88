package com.ralnevan.global.android;

/**
 * The platform environment the SDK talks to. The order of the constants is a contract: the
 * ordinal is saved in the preferences and sent by the JS initialize call.
 *
 * Each host is a setting, written without a scheme ("host:port"): the social and bank APIs are
 * reached over https, the assets over http. They are read from Java system properties and
 * default to the stand-in server on this machine:
 * <ul>
 * <li>ralnevan.server.host (default 127.0.0.1): the host of all three;</li>
 * <li>ralnevan.server.port (default 8443): the https port of the social and bank APIs;</li>
 * <li>ralnevan.assets.port (default 8080): the http port of the assets.</li>
 * </ul>
 */
public enum ServerMode
{
  SANDBOX,
  STAGING,
  PRODUCTION;

  private static final String HOST_PROPERTY = "ralnevan.server.host";
  private static final String PORT_PROPERTY = "ralnevan.server.port";
  private static final String ASSETS_PORT_PROPERTY = "ralnevan.assets.port";

  private static final String DEFAULT_HOST = "127.0.0.1";
  private static final String DEFAULT_PORT = "8443";
  private static final String DEFAULT_ASSETS_PORT = "8080";

  private static String host(String portProperty, String defaultPort)
  {
    return System.getProperty(HOST_PROPERTY, DEFAULT_HOST) + ":"
        + System.getProperty(portProperty, defaultPort);
  }

  public String getSocialServerUrl()
  {
    return host(PORT_PROPERTY, DEFAULT_PORT);
  }

  /**
   * The same host as the social API.
   */
  public String getBankServerUrl()
  {
    return getSocialServerUrl();
  }

  public String getAssetsServerUrl()
  {
    return host(ASSETS_PORT_PROPERTY, DEFAULT_ASSETS_PORT);
  }
}
