package ir.brirator.twa;

public final class R {
  private R() {}

  public static final class bool {
    public static int enableNotificationDelegation = 2130968578;

    private bool() {}
  }

  public static final class color {
    public static int background = 2131034141;
    public static int background_dark = 2131034142;
    public static int chrome_dark = 2131034161;
    public static int chrome_light = 2131034162;
    public static int ic_launcher_background = 2131034184;
    public static int ic_launcher_foreground = 2131034185;
    public static int nav_bar_dark = 2131034198;
    public static int nav_bar_light = 2131034199;
    public static int splash_ink = 2131034216;

    private color() {}
  }

  public static final class drawable {
    public static int brirator_logo = 2131165290;
    public static int brirator_logo_on_dark = 2131165291;
    public static int ic_launcher_foreground = 2131165300;
    public static int ic_stat_brirator = 2131165302;
    public static int splash = 2131165316;

    private drawable() {}
  }

  public static final class id {
    public static int splashBrand = 2131230870;
    public static int splashLogo = 2131230871;
    public static int splashRoot = 2131230872;

    private id() {}
  }

  public static final class layout {
    public static int activity_splash = 2131427356;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_round = 2131492865;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131623964;
    public static int asset_statements = 2131623965;
    public static int gcm_defaultSenderId = 2131623996;
    public static int google_api_key = 2131623997;
    public static int google_app_id = 2131623998;
    public static int google_crash_reporting_api_key = 2131623999;
    public static int google_storage_bucket = 2131624000;
    public static int project_id = 2131624004;

    private string() {}
  }

  public static final class style {
    public static int Theme_Brirator_Twa = 2131689738;
    public static int Theme_Brirator_Twa_Launcher = 2131689739;
    public static int Theme_Brirator_Twa_Splash = 2131689740;

    private style() {}
  }

  public static final class xml {
    public static int filepaths = 2131820544;

    private xml() {}
  }
}
