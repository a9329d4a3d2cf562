package com.dorlavan.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int app_screen_background = 0x7f06001f;
    public static int brand_blue = 0x7f06002e;
    public static int iconBackground = 0x7f0600b3;
    public static int splashscreen_background = 0x7f06039d;
    public static int splashscreen_logo_tint = 0x7f06039e;
    public static int colorPrimary = 0x7f060048;
    public static int colorPrimaryDark = 0x7f060049;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_stat_dorlavan = 0x7f080102;
    public static int node_modules_reactnative_libraries_logbox_ui_logboximages_alerttriangle = 0x7f08018b;
    public static int node_modules_reactnative_libraries_logbox_ui_logboximages_chevronleft = 0x7f08018c;
    public static int node_modules_reactnative_libraries_logbox_ui_logboximages_chevronright = 0x7f08018d;
    public static int node_modules_reactnative_libraries_logbox_ui_logboximages_close = 0x7f08018e;
    public static int node_modules_reactnative_libraries_logbox_ui_logboximages_loader = 0x7f08018f;
    public static int rn_edit_text_material = 0x7f08019e;
    public static int splashscreen = 0x7f08019f;
    public static int splashscreen_icon = 0x7f0801a0;
    public static int splashscreen_icon_tinted = 0x7f0801a1;
    public static int src_assets_authbackground = 0x7f0801a3;
    public static int src_assets_branding_appicon = 0x7f0801a4;
    public static int src_assets_branding_logo = 0x7f0801a5;
    public static int src_assets_branding_notificationlogo = 0x7f0801a6;
    public static int src_assets_pages = 0x7f0801a7;
    public static int src_assets_verify = 0x7f0801a8;
    public static int splashscreen_image = 0x7f0801a2;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b0045;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f100000;
    public static int ic_launcher_foreground = 0x7f100001;
    public static int ic_launcher_monochrome = 0x7f100002;
    public static int ic_launcher_round = 0x7f100003;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f13001d;
    public static int gcm_defaultSenderId = 0x7f1300bd;
    public static int google_api_key = 0x7f1300c1;
    public static int google_app_id = 0x7f1300c2;
    public static int google_crash_reporting_api_key = 0x7f1300c3;
    public static int google_storage_bucket = 0x7f1300c4;
    public static int project_id = 0x7f13013f;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f14000d;
    public static int AppTheme_Base = 0x7f14000e;
    public static int ResetEditText = 0x7f14016d;
    public static int Theme_App_SplashScreen = 0x7f14023d;
    public static int Theme_App_SplashScreen_Base = 0x7f14023e;
    public static int Theme_FullScreenDialog = 0x7f14025f;
  }

}
