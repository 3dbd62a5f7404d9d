package ru.callelin.voicetask;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 2131099698;
    public static int colorPrimaryDark = 2131099699;
    public static int iconBackground = 2131099721;
    public static int splashscreen_background = 2131099751;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131230840;
    public static int rn_edit_text_material = 2131230859;
    public static int splashscreen_logo = 2131230860;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131361797;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;
    public static int ic_launcher_foreground = 2131558401;
    public static int ic_launcher_round = 2131558402;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689501;
    public static int expo_runtime_version = 2131689565;
    public static int expo_splash_screen_resize_mode = 2131689566;
    public static int expo_splash_screen_status_bar_translucent = 2131689567;
    public static int react_native_dev_server_ip = 2131689597;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131755015;
    public static int Theme_App_SplashScreen = 2131755268;
  }
}
