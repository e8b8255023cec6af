package app.brivirix.mobile;

/**
 * Wrapper for resources.
 */
public final class R {
  // This class is never instantiated.
  private R() {
  }
  public static final class mipmap {
    // This class is never instantiated.
    private mipmap() {
    }
    public static int ic_launcher=2131558400;
    public static int ic_launcher_background=2131558401;
    public static int ic_launcher_foreground=2131558402;
    public static int ic_launcher_monochrome=2131558403;
  }
  public static final class string {
    // This class is never instantiated.
    private string() {
    }
    public static int app_name=2131689500;
    public static int gcm_defaultSenderId=2131689536;
    public static int google_api_key=2131689540;
    public static int google_app_id=2131689541;
    public static int google_crash_reporting_api_key=2131689542;
    public static int google_storage_bucket=2131689543;
    public static int project_id=2131689544;
  }
  public static final class style {
    // This class is never instantiated.
    private style() {
    }
    public static int Theme_Brivirix=2131755274;
  }
  public static final class xml {
    // This class is never instantiated.
    private xml() {
    }
    public static int filepaths=2131886080;
  }
}
