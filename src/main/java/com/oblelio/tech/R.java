package com.oblelio.tech;

public final class R {
  private R() {}

  public static final class mipmap {
    public static int ic_launcher = 2131230720;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131296257;
    public static int jg_channel_name_p_min = 2131296268;
    public static int jg_channel_name_p_low = 2131296267;
    public static int jg_channel_name_p_default = 2131296265;
    public static int jg_channel_name_p_high = 2131296266;
    private string() {}
  }

  public static final class color {
    public static int colorPrimary = 2130837509;
    public static int colorPrimaryDark = 2130837510;
    public static int colorAccent = 2130837508;
    public static int white = 2130837513;
    private color() {}
  }

  public static final class style {
    public static int AppTheme = 2131361792;
    public static int JPushTheme = 2131361794;
    private style() {}
  }
}
