package unnamed;

public class ServerUrls {

  private static String configUrl;
  private static String uplogUrl;
  private static String defaultUrl;

  static {
    configUrl = System.getProperty("mmp.config.url", "http://test.example/do.aspx");
    uplogUrl = System.getProperty("mmp.uplog.url", "http://203.0.113.14:8899/ossp-bliserver-service/uplog.aspx");
    defaultUrl = "http://test.example/do.aspx";
  }

  /**
   * Returns configUrl. defaultUrl is never returned by any getter in this class.
   */
  public static String getTestUrl() {


    return configUrl;
  }

  public static String getUplogUrl() {

    return uplogUrl;
  }
}
