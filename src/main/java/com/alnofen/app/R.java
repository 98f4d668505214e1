package com.alnofen.app;

public final class R {

  private R() {
  }

  public static final class id {

    public static int webView = 2131231173;
    public static int centerLoader = 2131230813;

    public static int swipeRefresh = 2131231111;
    public static int progressBar = 2131231041;
    public static int loaderOverlay = 2131230934;

    private id() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131165331;
    public static int ic_launcher_foreground = 2131165332;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;
    public static int ic_launcher_round = 2131558403;
    public static int ic_launcher_background = 2131558401;
    public static int ic_launcher_foreground = 2131558402;
    private mipmap() {}
  }

  public static final class color {
    public static int ic_launcher_background = 2131034209;
    public static int black = 2131034145;
    public static int white = 2131034888;
    public static int brand_primary = 2131034146;
    private color() {}
  }

  public static final class string {
    public static int app_name = 2131689500;
    private string() {}
  }

  public static final class style {
    public static int Theme_AlnoFen = 2131755566;
    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131886081;
    public static int backup_rules = 2131886080;
    public static int file_paths = 2131886082;
    private xml() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;
    private layout() {}
  }
}
