package me.solnero.tv;

public final class R {
  private R() {}

  public static final class drawable {
    public static int solnero_logo = 2131034113;

    public static int solnero_tv_banner = 2131034114;

    private drawable() {}
  }

  public static final class mipmap {
    public static int solnero_tv_icon = 2131361792;

    private mipmap() {}
  }

  public static final class string {
    public static int com_google_firebase_crashlytics_mapping_file_id = 2131558410;

    public static int com_google_firebase_crashlytics_version_control_info = 2131558411;

    public static int default_web_client_id = 2131558416;

    public static int gcm_defaultSenderId = 2131558487;

    public static int google_api_key = 2131558488;

    public static int google_app_id = 2131558489;

    public static int google_crash_reporting_api_key = 2131558490;

    public static int google_storage_bucket = 2131558491;

    public static int project_id = 2131558504;

    private string() {}
  }

  public static final class style {
    public static int Theme_SolneRoTV = 2131623981;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131755008;

    public static int update_file_paths = 2131755010;

    private xml() {}
  }
}
