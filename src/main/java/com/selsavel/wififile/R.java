package com.selsavel.wififile;

/**
 * Wrapper class for the generated R identifiers.
 */
public final class R {

  private R() {}

  /**
   * Resource type: drawable
   */
  public static final class drawable {

    private drawable() {}

    public static int ic_launcher_background = 2130968583;

    public static int ic_launcher_foreground = 2130968584;
  }

  /**
   * Resource type: mipmap
   */
  public static final class mipmap {

    private mipmap() {}

    public static int ic_launcher = 2131230720;

    public static int ic_launcher_round = 2131230721;
  }

  /**
   * Resource type: string
   */
  public static final class string {

    private string() {}

    public static int app_name = 2131296259;
  }

  /**
   * Resource type: style
   */
  public static final class style {

    private style() {}

    public static int Theme_WiFiFileTransfer = 2131361801;
  }

  /**
   * Resource type: xml
   */
  public static final class xml {

    private xml() {}

    public static int backup_rules = 2131492864;

    public static int data_extraction_rules = 2131492865;

    public static int provider_paths = 2131492866;
  }
}
