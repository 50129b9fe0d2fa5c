package id.sch.smkinformatika.perpustakaan;

public final class R {
  private R() {}

  public static final class drawable {
    public static int card_white = 2130968576;

    public static int logo_perpus = 2130968598;

    public static int status_blue = 2130968611;

    private drawable() {}
  }

  public static final class id {
    public static int btnPair = 2131034157;

    public static int btnReset = 2131034158;

    public static int btnScanBook = 2131034159;

    public static int btnScanMember = 2131034160;

    public static int btnScanReturn = 2131034161;

    public static int btnTest = 2131034162;

    public static int txtPairInfo = 2131034208;

    public static int txtStatus = 2131034209;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131165184;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131230720;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131296256;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131361792;

    private style() {}
  }
}
