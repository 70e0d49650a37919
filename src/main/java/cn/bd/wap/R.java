package cn.bd.wap;

public final class R {
  private R() {}

  public static final class color {
    public static final int black = 0x7f050021;
    public static final int color_0667e7 = 0x7f05002c;
    public static final int color_3D54FC = 0x7f05002d;
    public static final int color_highlight_content = 0x7f05002e;
    public static final int color_normal_content = 0x7f05002f;
    public static final int color_title = 0x7f050030;
    public static final int purple_200 = 0x7f05007c;
    public static final int purple_500 = 0x7f05007d;
    public static final int purple_700 = 0x7f05007e;
    public static final int teal_200 = 0x7f05008b;
    public static final int teal_700 = 0x7f05008c;
    private color() {}
  }

  public static final class mipmap {
    public static final int app_launch_logo = 0x7f0c0000;
    public static final int ic_launcher = 0x7f0c0001;
    public static final int ic_launcher_round = 0x7f0c0002;
    private mipmap() {}
  }

  public static final class string {
    public static final int app_name = 0x7f0e001c;
    private string() {}
  }

  public static final class style {
    public static final int SplashScreen = 0x7f0f00ce;
    public static final int Theme_Yetu = 0x7f0f0120;
    private style() {}
  }

  public static final class xml {
    public static final int backup_rules = 0x7f110000;
    public static final int data_extraction_rules = 0x7f110001;
    public static final int filepaths = 0x7f110002;
    public static final int network_security_config = 0x7f110003;
    private xml() {}
  }
}
