package com.brilatec.brilatec;

/**
 * @noextend 这个类不应该手工进行初始化
 */
public final class R {
  private R() {}

  public static final class attr {
    public static int self_color=0x7f0303cc;
    private attr() {}
  }

  public static final class color {
    public static int RGB_EFEFF4=0x7f050000;
    public static int aliceblue=0x7f05001c;
    public static int antiquewhite=0x7f05001f;
    public static int aqua=0x7f050020;
    public static int aquamarine=0x7f050021;
    public static int azure=0x7f050022;
    public static int beige=0x7f050027;
    public static int bisque=0x7f050028;
    public static int black=0x7f050029;
    public static int blanchedalmond=0x7f05002a;
    public static int blue=0x7f05002b;
    public static int blueviolet=0x7f05002c;
    public static int brown=0x7f050033;
    public static int burlywood=0x7f050034;
    public static int cadetblue=0x7f050037;
    public static int chartreuse=0x7f05003e;
    public static int chocolate=0x7f05003f;
    public static int colorAccent=0x7f050040;
    public static int colorPrimary=0x7f050041;
    public static int colorPrimaryDark=0x7f050042;
    public static int color_666666=0x7f050043;
    public static int color_E6E6E6=0x7f050044;
    public static int coral=0x7f050045;
    public static int cornflowerblue=0x7f050046;
    public static int cornsilk=0x7f050047;
    public static int crimson=0x7f050048;
    public static int cyan=0x7f050049;
    public static int darkblue=0x7f05004a;
    public static int darkcyan=0x7f05004b;
    public static int darkgoldenrod=0x7f05004c;
    public static int darkgray=0x7f05004d;
    public static int darkgreen=0x7f05004e;
    public static int darkkhaki=0x7f05004f;
    public static int darkmagenta=0x7f050050;
    public static int darkolivegreen=0x7f050051;
    public static int darkorange=0x7f050052;
    public static int darkorchid=0x7f050053;
    public static int darkred=0x7f050054;
    public static int darksalmon=0x7f050055;
    public static int darkseagreen=0x7f050056;
    public static int darkslateblue=0x7f050057;
    public static int darkslategray=0x7f050058;
    public static int darkslategrey=0x7f050059;
    public static int darkturquoise=0x7f05005a;
    public static int darkviolet=0x7f05005b;
    public static int deeppink=0x7f05005c;
    public static int deepskyblue=0x7f05005d;
    public static int dimgray=0x7f050088;
    public static int dimgrey=0x7f050089;
    public static int dodgerblue=0x7f05008a;
    public static int firebrick=0x7f05008d;
    public static int floralwhite=0x7f05008e;
    public static int forestgreen=0x7f050091;
    public static int fuchsia=0x7f050092;
    public static int gainsboro=0x7f050093;
    public static int ghostwhite=0x7f050094;
    public static int gold=0x7f050095;
    public static int goldenrod=0x7f050096;
    public static int gray=0x7f050097;
    public static int green=0x7f050098;
    public static int greenyellow=0x7f050099;
    public static int grey=0x7f05009a;
    public static int honeydew=0x7f05009d;
    public static int hotpink=0x7f05009e;
    public static int ic_launcher_background=0x7f05009f;
    public static int indianred=0x7f0500a0;
    public static int indigo=0x7f0500a1;
    public static int ivory=0x7f0500a2;
    public static int khaki=0x7f0500a3;
    public static int lavender=0x7f0500a4;
    public static int lavenderblush=0x7f0500a5;
    public static int lawngreen=0x7f0500a6;
    public static int lemonchiffon=0x7f0500a7;
    public static int lightblue=0x7f0500a8;
    public static int lightcoral=0x7f0500a9;
    public static int lightcyan=0x7f0500aa;
    public static int lightgoldenrodyellow=0x7f0500ab;
    public static int lightgray=0x7f0500ac;
    public static int lightgreen=0x7f0500ad;
    public static int lightgrey=0x7f0500ae;
    public static int lightpink=0x7f0500af;
    public static int lightsalmon=0x7f0500b0;
    public static int lightseagreen=0x7f0500b1;
    public static int lightskyblue=0x7f0500b2;
    public static int lightslategray=0x7f0500b3;
    public static int lightslategrey=0x7f0500b4;
    public static int lightsteelblue=0x7f0500b5;
    public static int lightyellow=0x7f0500b6;
    public static int lime=0x7f0500b7;
    public static int limegreen=0x7f0500b8;
    public static int linen=0x7f0500b9;
    public static int magenta=0x7f05026d;
    public static int maroon=0x7f05026e;
    public static int mediumaquamarine=0x7f050313;
    public static int mediumblue=0x7f050314;
    public static int mediumorchid=0x7f050315;
    public static int mediumpurple=0x7f050316;
    public static int mediumseagreen=0x7f050317;
    public static int mediumslateblue=0x7f050318;
    public static int mediumspringgreen=0x7f050319;
    public static int mediumturquoise=0x7f05031a;
    public static int mediumvioletred=0x7f05031b;
    public static int midnightblue=0x7f05031c;
    public static int mintcream=0x7f05031d;
    public static int mistyrose=0x7f05031e;
    public static int moccasin=0x7f05031f;
    public static int navajowhite=0x7f050357;
    public static int navy=0x7f050358;
    public static int oldlace=0x7f05035b;
    public static int olive=0x7f05035c;
    public static int olivedrab=0x7f05035d;
    public static int orange=0x7f05035e;
    public static int orangered=0x7f05035f;
    public static int orchid=0x7f050360;
    public static int palegoldenrod=0x7f050361;
    public static int palegreen=0x7f050362;
    public static int paleturquoise=0x7f050363;
    public static int palevioletred=0x7f050364;
    public static int papayawhip=0x7f050365;
    public static int peachpuff=0x7f050366;
    public static int peru=0x7f050367;
    public static int pink=0x7f050368;
    public static int plum=0x7f050369;
    public static int powderblue=0x7f05036a;
    public static int purple=0x7f050373;
    public static int purple_200=0x7f050374;
    public static int purple_500=0x7f050375;
    public static int purple_700=0x7f050376;
    public static int red=0x7f050377;
    public static int rosybrown=0x7f05037a;
    public static int royalblue=0x7f05037b;
    public static int saddlebrown=0x7f05037c;
    public static int salmon=0x7f05037d;
    public static int sandybrown=0x7f05037e;
    public static int seagreen=0x7f05037f;
    public static int seashell=0x7f050380;
    public static int sienna=0x7f050385;
    public static int silver=0x7f050386;
    public static int skyblue=0x7f050387;
    public static int slateblue=0x7f050388;
    public static int slategray=0x7f050389;
    public static int slategrey=0x7f05038a;
    public static int snow=0x7f05038b;
    public static int springgreen=0x7f05038c;
    public static int steelblue=0x7f05038d;
    public static int tan=0x7f050394;
    public static int teal=0x7f050395;
    public static int teal_200=0x7f050396;
    public static int teal_700=0x7f050397;
    public static int thistle=0x7f050398;
    public static int tomato=0x7f050399;
    public static int turquoise=0x7f05039c;
    public static int violet=0x7f05039d;
    public static int wheat=0x7f05039e;
    public static int white=0x7f05039f;
    public static int whitesmoke=0x7f0503a0;
    public static int yellow=0x7f0503a1;
    private color() {}
  }

  public static final class drawable {
    public static int bg_dialog_btn=0x7f07007a;
    public static int bg_dialog_btn_left=0x7f07007b;
    public static int bg_dialog_btn_right=0x7f07007c;
    public static int ic_icon_background=0x7f070093;
    public static int ic_icon_foreground=0x7f070094;
    public static int ic_launcher_background=0x7f070096;
    public static int ic_launcher_foreground=0x7f070097;
    public static int ic_loading_logo=0x7f070098;
    public static int shape_corner=0x7f0700ea;
    private drawable() {}
  }

  public static final class id {
    public static int bt_ok=0x7f080065;
    public static int iv_icon=0x7f0800ea;
    public static int ll_body=0x7f0800f7;
    public static int main=0x7f0800f9;
    public static int message=0x7f080113;
    public static int no=0x7f080141;
    public static int tv_1080=0x7f0801e8;
    public static int tv_480=0x7f0801e9;
    public static int tv_720=0x7f0801ea;
    public static int tv_content=0x7f0801eb;
    public static int tv_context=0x7f0801ec;
    public static int tv_disabled=0x7f0801ed;
    public static int tv_enabled=0x7f0801ee;
    public static int tv_stop=0x7f0801ef;
    public static int tv_text=0x7f0801f0;
    public static int tv_title=0x7f0801f1;
    public static int web_view=0x7f080201;
    public static int yes=0x7f08020b;
    private id() {}
  }

  public static final class layout {
    public static int activity_main=0x7f0b001c;
    public static int activity_webview=0x7f0b001d;
    public static int dialog_confirm=0x7f0b002e;
    public static int dialog_loading=0x7f0b002f;
    public static int dialog_tips=0x7f0b0030;
    public static int notifaction_layout=0x7f0b0066;
    public static int pop_enabled_layout=0x7f0b006d;
    public static int pop_picker_layout=0x7f0b006e;
    private layout() {}
  }

  public static final class mipmap {
    public static int ic_icon=0x7f0d0000;
    public static int ic_icon_foreground=0x7f0d0001;
    public static int ic_icon_round=0x7f0d0002;
    public static int ic_launcher=0x7f0d0003;
    public static int ic_launcher_foreground=0x7f0d0004;
    public static int ic_launcher_round=0x7f0d0005;
    private mipmap() {}
  }

  public static final class string {
    public static int accept=0x7f0f001b;
    public static int app_info=0x7f0f001d;
    public static int app_name=0x7f0f001e;
    public static int auto=0x7f0f0020;
    public static int cancel=0x7f0f002e;
    public static int company_statement=0x7f0f0033;
    public static int confirm_downloaded_install=0x7f0f0034;
    public static int confirm_update=0x7f0f0035;
    public static int confirm_update_version=0x7f0f0036;
    public static int custom=0x7f0f0037;
    public static int date=0x7f0f0038;
    public static int disabled=0x7f0f0039;
    public static int download_fail=0x7f0f003a;
    public static int download_ing=0x7f0f003b;
    public static int download_start=0x7f0f003c;
    public static int download_success=0x7f0f003d;
    public static int enabled=0x7f0f003e;
    public static int error_get_version=0x7f0f0040;
    public static int error_network=0x7f0f0042;
    public static int file_select=0x7f0f0046;
    public static int full_mode=0x7f0f0047;
    public static int full_mode_info=0x7f0f0048;
    public static int height=0x7f0f0049;
    public static int mirror_resolution=0x7f0f0073;
    public static int ok=0x7f0f00b4;
    public static int privacy_policy=0x7f0f00ba;
    public static int product=0x7f0f00bb;
    public static int refuse=0x7f0f00bc;
    public static int resolution=0x7f0f00bd;
    public static int screen_height=0x7f0f00be;
    public static int screen_info=0x7f0f00bf;
    public static int screen_rate=0x7f0f00c0;
    public static int screen_width=0x7f0f00c1;
    public static int service_notification_context=0x7f0f00c6;
    public static int service_notification_title=0x7f0f00c7;
    public static int start=0x7f0f00ca;
    public static int stop=0x7f0f00cc;
    public static int subtitle_display_preference=0x7f0f00cd;
    public static int subtitle_quick_function=0x7f0f00ce;
    public static int subtitle_version_policy=0x7f0f00cf;
    public static int tips=0x7f0f00d0;
    public static int tips_connected_device=0x7f0f00d1;
    public static int tips_custom_resolutions=0x7f0f00d2;
    public static int tips_disconnected_device=0x7f0f00d3;
    public static int tips_effect_restart=0x7f0f00d4;
    public static int tips_fw_updating_attention=0x7f0f00d5;
    public static int tips_latest_version=0x7f0f00d6;
    public static int tips_permission_float=0x7f0f00d7;
    public static int tips_permission_sd=0x7f0f00d8;
    public static int tips_recording=0x7f0f00d9;
    public static int title_about=0x7f0f00da;
    public static int title_about_info=0x7f0f00db;
    public static int title_parameter=0x7f0f00dc;
    public static int title_parameter_info=0x7f0f00dd;
    public static int title_service_start=0x7f0f00de;
    public static int title_service_start_info=0x7f0f00df;
    public static int title_service_stop=0x7f0f00e0;
    public static int title_service_stop_info=0x7f0f00e1;
    public static int title_setting=0x7f0f00e2;
    public static int title_setting_info=0x7f0f00e3;
    public static int title_transmission=0x7f0f00e4;
    public static int title_transmission_info=0x7f0f00e5;
    public static int title_upgrade=0x7f0f00e6;
    public static int title_upgrade_info=0x7f0f00e7;
    public static int transfer_ing=0x7f0f00e8;
    public static int update_fail=0x7f0f00e9;
    public static int update_ing=0x7f0f00ea;
    public static int update_local=0x7f0f00eb;
    public static int update_online=0x7f0f00ec;
    public static int update_start=0x7f0f00ed;
    public static int update_success=0x7f0f00ee;
    public static int update_success_exit=0x7f0f00ef;
    public static int version=0x7f0f00f0;
    public static int version_check=0x7f0f00f1;
    public static int version_current=0x7f0f00f2;
    public static int vertical_auto_revolve=0x7f0f00f3;
    public static int vertical_auto_revolve_info=0x7f0f00f4;
    public static int vertical_mode=0x7f0f00f5;
    public static int vertical_mode_info=0x7f0f00f6;
    public static int width=0x7f0f00f7;
    private string() {}
  }

  public static final class style {
    public static int Animation=0x7f100002;
    public static int AppTheme=0x7f10000c;
    public static int Base_Theme_MyApplication=0x7f10007a;
    public static int CustomDialog=0x7f100125;
    public static int Theme=0x7f10020f;
    public static int Theme_EldeVan=0x7f10022c;
    private style() {}
  }

  public static final class styleable {
    public static int RoundBackChange_self_color=0;
    public static int[] RoundBackChange=new int[] {
      0x7f0303cc
    };
    private styleable() {}
  }

  public static final class xml {
    public static int accessory_filter=0x7f120000;
    public static int backup_rules=0x7f120001;
    public static int data_extraction_rules=0x7f120002;
    public static int device_filter=0x7f120003;
    public static int file_paths=0x7f120004;
    private xml() {}
  }
}
