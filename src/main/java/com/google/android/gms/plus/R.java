package com.google.android.gms.plus;

public final class R {
    private R() {
    }

    public static final class integer {
        public static final int google_play_services_version = 2131296260;

        private integer() {
        }
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131034480;
        public static final int common_google_signin_btn_text_dark_default = 2131034481;
        public static final int common_google_signin_btn_text_dark_disabled = 2131034482;
        public static final int common_google_signin_btn_text_dark_focused = 2131034483;
        public static final int common_google_signin_btn_text_dark_pressed = 2131034484;
        public static final int common_google_signin_btn_text_light = 2131034485;
        public static final int common_google_signin_btn_text_light_default = 2131034486;
        public static final int common_google_signin_btn_text_light_disabled = 2131034487;
        public static final int common_google_signin_btn_text_light_focused = 2131034488;
        public static final int common_google_signin_btn_text_light_pressed = 2131034489;

        private color() {
        }
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2131165273;
        public static final int common_google_signin_btn_icon_dark = 2131165274;
        public static final int common_google_signin_btn_icon_dark_focused = 2131165275;
        public static final int common_google_signin_btn_icon_dark_normal = 2131165276;
        public static final int common_google_signin_btn_icon_light = 2131165279;
        public static final int common_google_signin_btn_icon_light_focused = 2131165280;
        public static final int common_google_signin_btn_icon_light_normal = 2131165281;
        public static final int common_google_signin_btn_text_dark = 2131165283;
        public static final int common_google_signin_btn_text_dark_focused = 2131165284;
        public static final int common_google_signin_btn_text_dark_normal = 2131165285;
        public static final int common_google_signin_btn_text_light = 2131165288;
        public static final int common_google_signin_btn_text_light_focused = 2131165289;
        public static final int common_google_signin_btn_text_light_normal = 2131165290;
        public static final int ic_plusone_medium_off_client = 2131165301;
        public static final int ic_plusone_small_off_client = 2131165302;
        public static final int ic_plusone_standard_off_client = 2131165303;
        public static final int ic_plusone_tall_off_client = 2131165304;

        private drawable() {
        }
    }

    public static final class string {
        public static final int accept = 2131623965;
        public static final int common_google_play_services_enable_button = 2131623972;
        public static final int common_google_play_services_enable_text = 2131623973;
        public static final int common_google_play_services_enable_title = 2131623974;
        public static final int common_google_play_services_install_button = 2131623975;
        public static final int common_google_play_services_install_title = 2131623977;
        public static final int common_google_play_services_notification_ticker = 2131623979;
        public static final int common_google_play_services_unknown_issue = 2131623980;
        public static final int common_google_play_services_unsupported_text = 2131623981;
        public static final int common_google_play_services_update_button = 2131623982;
        public static final int common_google_play_services_update_text = 2131623983;
        public static final int common_google_play_services_update_title = 2131623984;
        public static final int common_google_play_services_updating_text = 2131623985;
        public static final int common_google_play_services_wear_update_text = 2131623986;
        public static final int common_open_on_phone = 2131623987;
        public static final int common_signin_button_text = 2131623988;
        public static final int common_signin_button_text_long = 2131623989;
        public static final int create_calendar_message = 2131623991;
        public static final int create_calendar_title = 2131623992;
        public static final int decline = 2131623993;
        public static final int store_picture_message = 2131624055;
        public static final int store_picture_title = 2131624056;

        private string() {
        }
    }

    public static final class id {
        public static final int adjust_height = 2131230777;
        public static final int adjust_width = 2131230778;
        public static final int auto = 2131230784;
        public static final int dark = 2131230806;
        public static final int icon_only = 2131230838;
        public static final int light = 2131230846;
        public static final int none = 2131230898;
        public static final int normal = 2131230899;
        public static final int standard = 2131230956;
        public static final int test = 2131230983;
        public static final int wide = 2131231019;
        public static final int wrap_content = 2131231021;

        private id() {
        }
    }

    public static final class attr {
        public static final int adSize = 2130903074;
        public static final int adSizes = 2130903075;
        public static final int adUnitId = 2130903076;
        public static final int buttonSize = 2130903107;
        public static final int circleCrop = 2130903114;
        public static final int colorScheme = 2130903129;
        public static final int imageAspectRatio = 2130903179;
        public static final int imageAspectRatioAdjust = 2130903180;
        public static final int scopeUris = 2130903234;

        private attr() {
        }
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131689737;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] AdsAttrs = {R.attr.adSize, R.attr.adSizes, R.attr.adUnitId};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] LoadingImageView = {R.attr.circleCrop, R.attr.imageAspectRatio, R.attr.imageAspectRatioAdjust};
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] SignInButton = {R.attr.buttonSize, R.attr.colorScheme, R.attr.scopeUris};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;

        private styleable() {
        }
    }
}
