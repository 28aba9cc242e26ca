package me.solnero.tv;

public final class R {
  private R() {}

  public static final class string {
    public static int com_google_firebase_crashlytics_mapping_file_id
        = 2131492874;
    public static int com_google_firebase_crashlytics_version_control_info
        = 2131492875;
    public static int default_web_client_id = 2131492880;
    public static int gcm_defaultSenderId = 2131492951;
    public static int google_api_key = 2131492952;
    public static int google_app_id = 2131492953;
    public static int google_crash_reporting_api_key = 2131492954;
    public static int google_storage_bucket = 2131492955;
    public static int project_id = 2131492968;

    private string() {}
  }

  public static final class drawable {
    public static int ic_launcher = 2131034200;
    public static int tv_banner = 2131034290;

    private drawable() {}
  }

  public static final class raw {
    /** Base64 text of the logo WebP image. */
    public static int solnero_logo_webp_base64 = 2131427328;

    private raw() {}
  }

  public static final class style {
    public static int Theme_SolneRoTV = 2131558445;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131689472;
    public static int update_file_paths = 2131689474;

    private xml() {}
  }
}
