package com.company.prontopartner;

public final class R {
  public static final class color {
    public static int colorPrimary=0x7f060037;
    public static int colorPrimaryDark=0x7f060038;
    public static int iconBackground=0x7f060084;
    public static int notification_icon_color=0x7f060315;
    public static int splashscreen_background=0x7f060325;
    private color() {}
  }
  public static final class drawable {
    public static int app_src_assets_icons_booking=0x7f0800b0;
    public static int app_src_assets_icons_bookingactive=0x7f0800b1;
    public static int app_src_assets_icons_calendar=0x7f0800b2;
    public static int app_src_assets_icons_check=0x7f0800b3;
    public static int app_src_assets_icons_cross=0x7f0800b4;
    public static int app_src_assets_icons_earnings=0x7f0800b5;
    public static int app_src_assets_icons_earningsactive=0x7f0800b6;
    public static int app_src_assets_icons_gps=0x7f0800b7;
    public static int app_src_assets_icons_help=0x7f0800b8;
    public static int app_src_assets_icons_helpicon=0x7f0800b9;
    public static int app_src_assets_icons_home=0x7f0800ba;
    public static int app_src_assets_icons_homeactive=0x7f0800bb;
    public static int app_src_assets_icons_info=0x7f0800bc;
    public static int app_src_assets_icons_language=0x7f0800bd;
    public static int app_src_assets_icons_language_profile=0x7f0800be;
    public static int app_src_assets_icons_location=0x7f0800bf;
    public static int app_src_assets_icons_logout=0x7f0800c0;
    public static int app_src_assets_icons_notification=0x7f0800c1;
    public static int app_src_assets_icons_profile=0x7f0800c2;
    public static int app_src_assets_icons_profileactive=0x7f0800c3;
    public static int app_src_assets_icons_refer_and_earn=0x7f0800c4;
    public static int app_src_assets_icons_safetyandsecurity=0x7f0800c5;
    public static int app_src_assets_icons_safetyandsecurity_safetyinstructions=0x7f0800c6;
    public static int app_src_assets_icons_take_a_break=0x7f0800c7;
    public static int app_src_assets_icons_termsandconditions=0x7f0800c8;
    public static int app_src_assets_icons_user=0x7f0800c9;
    public static int app_src_assets_icons_wallet=0x7f0800ca;
    public static int app_src_assets_images_aadhar=0x7f0800cb;
    public static int app_src_assets_images_aadhar_back=0x7f0800cc;
    public static int app_src_assets_images_aadhar_front=0x7f0800cd;
    public static int app_src_assets_images_booking_completed=0x7f0800ce;
    public static int app_src_assets_images_calanderupdate=0x7f0800cf;
    public static int app_src_assets_images_calender=0x7f0800d0;
    public static int app_src_assets_images_cleaning_kit=0x7f0800d1;
    public static int app_src_assets_images_cleaningprogress=0x7f0800d2;
    public static int app_src_assets_images_dashlinenotfound=0x7f0800d3;
    public static int app_src_assets_images_done=0x7f0800d4;
    public static int app_src_assets_images_location=0x7f0800d5;
    public static int app_src_assets_images_lunch_break=0x7f0800d6;
    public static int app_src_assets_images_maps_hub=0x7f0800d7;
    public static int app_src_assets_images_noservice=0x7f0800d8;
    public static int app_src_assets_images_not_eligible_for_break=0x7f0800d9;
    public static int app_src_assets_images_notregistered=0x7f0800da;
    public static int app_src_assets_images_onboarding_completed=0x7f0800db;
    public static int app_src_assets_images_partner_limit=0x7f0800dc;
    public static int app_src_assets_images_pronto=0x7f0800dd;
    public static int app_src_assets_images_prontotext=0x7f0800de;
    public static int app_src_assets_images_refer_referral_bonus=0x7f0800df;
    public static int app_src_assets_images_refer_referral_hands=0x7f0800e0;
    public static int app_src_assets_images_refer_referral_home=0x7f0800e1;
    public static int app_src_assets_images_refer_referral_shift_complete=0x7f0800e2;
    public static int app_src_assets_images_refer_referralinfocard=0x7f0800e3;
    public static int app_src_assets_images_screening_in_progress=0x7f0800e4;
    public static int app_src_assets_images_select_screening_center=0x7f0800e5;
    public static int app_src_assets_images_selfie_blur=0x7f0800e6;
    public static int app_src_assets_images_selfie_dark=0x7f0800e7;
    public static int app_src_assets_images_selfie_white=0x7f0800e8;
    public static int app_src_assets_images_training_center=0x7f0800e9;
    public static int app_src_assets_images_upper_login=0x7f0800ea;
    public static int app_src_assets_images_upperfoldlogin=0x7f0800eb;
    public static int ic_launcher_background=0x7f080180;
    public static int node_modules_exporouter_assets_arrow_down=0x7f0801c9;
    public static int node_modules_exporouter_assets_error=0x7f0801ca;
    public static int node_modules_exporouter_assets_file=0x7f0801cb;
    public static int node_modules_exporouter_assets_forward=0x7f0801cc;
    public static int node_modules_exporouter_assets_pkg=0x7f0801cd;
    public static int node_modules_exporouter_assets_sitemap=0x7f0801ce;
    public static int node_modules_exporouter_assets_unmatched=0x7f0801cf;
    public static int node_modules_reactnativenetworklogger_lib_module_components_images_close=0x7f0801d0;
    public static int node_modules_reactnativenetworklogger_lib_module_components_images_filter=0x7f0801d1;
    public static int node_modules_reactnativenetworklogger_lib_module_components_images_more=0x7f0801d2;
    public static int node_modules_reactnativenetworklogger_lib_module_components_images_search=0x7f0801d3;
    public static int node_modules_reactnativenetworklogger_lib_module_components_images_share=0x7f0801d4;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon=0x7f0801d5;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask=0x7f0801d6;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon=0x7f0801d7;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon=0x7f0801d8;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon=0x7f0801d9;
    public static int notification_icon=0x7f0801e1;
    public static int rn_edit_text_material=0x7f0801f8;
    public static int splashscreen_logo=0x7f080200;
    private drawable() {}
  }
  public static final class integer {
    public static int react_native_dev_server_port=0x7f0b0046;
    private integer() {}
  }
  public static final class mipmap {
    public static int ic_launcher=0x7f100000;
    public static int ic_launcher_foreground=0x7f100001;
    private mipmap() {}
  }
  public static final class raw {
    public static int app_src_assets_fonts_lexendbold=0x7f120000;
    public static int app_src_assets_fonts_lexendextrabold=0x7f120001;
    public static int app_src_assets_fonts_lexendlight=0x7f120002;
    public static int app_src_assets_fonts_lexendmedium=0x7f120003;
    public static int app_src_assets_fonts_lexendregular=0x7f120004;
    public static int app_src_assets_fonts_lexendsemibold=0x7f120005;
    public static int app_src_assets_fonts_lexendthin=0x7f120006;
    public static int app_src_assets_sounds_booking=0x7f120007;
    public static int booking=0x7f120008;
    public static int clevertap_copied_sounds=0x7f120009;
    public static int keep=0x7f12000d;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign=0x7f12000e;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo=0x7f12000f;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons=0x7f120010;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather=0x7f120011;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome=0x7f120012;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands=0x7f120013;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular=0x7f120014;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid=0x7f120015;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands=0x7f120016;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular=0x7f120017;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid=0x7f120018;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto=0x7f120019;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation=0x7f12001a;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons=0x7f12001b;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons=0x7f12001c;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons=0x7f12001d;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons=0x7f12001e;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons=0x7f12001f;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial=0x7f120020;
    private raw() {}
  }
  public static final class string {
    public static int app_name=0x7f13001d;
    public static int expo_clevertap_enable_push_templates=0x7f1300a7;
    public static int expo_clevertap_log_level=0x7f1300a8;
    public static int expo_clevertap_register_activity_lifecycle_callbacks=0x7f1300a9;
    public static int expo_runtime_version=0x7f1300ab;
    public static int expo_splash_screen_resize_mode=0x7f1300ac;
    public static int expo_splash_screen_status_bar_translucent=0x7f1300ad;
    public static int gcm_defaultSenderId=0x7f1300bc;
    public static int google_api_key=0x7f1300c0;
    public static int google_app_id=0x7f1300c1;
    public static int google_crash_reporting_api_key=0x7f1300c2;
    public static int google_storage_bucket=0x7f1300c3;
    public static int project_id=0x7f130142;
    private string() {}
  }
  public static final class style {
    public static int AppTheme=0x7f14000d;
    public static int Theme_App_SplashScreen=0x7f14024d;
    private style() {}
  }
}
