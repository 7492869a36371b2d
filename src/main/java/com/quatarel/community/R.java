package com.quatarel.community;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131034179;
        public static int quatarel_opening = 2131034214;

        private color() {}
    }

    public static final class drawable {
        public static int ic_call_brand = 2131165299;
        public static int ic_launcher_background = 2131165302;
        public static int ic_launcher_foreground = 2131165303;
        public static int ic_notification = 2131165304;
        public static int ic_startup = 2131165305;
        public static int splash = 2131165320;
        public static int startup_logo = 2131165321;
        public static int talk_biblical_logo = 2131165322;

        private drawable() {}
    }

    public static final class font {
        public static int brand_bold = 2131230720;
        public static int brand_medium = 2131230721;

        private font() {}
    }

    public static final class id {
        public static int notice_avatar = 2131296377;
        public static int notice_body = 2131296378;
        public static int notice_name = 2131296379;
        public static int notice_summary = 2131296380;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int notification_option_two = 2131492900;
        public static int notification_option_two_compact = 2131492901;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {}
    }

    public static final class raw {
        public static int tb_call = 2131623937;
        public static int tb_read = 2131623938;
        public static int tb_received = 2131623939;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int custom_url_scheme = 2131689526;
        public static int gcm_defaultSenderId = 2131689528;
        public static int google_api_key = 2131689529;
        public static int google_app_id = 2131689530;
        public static int google_crash_reporting_api_key = 2131689531;
        public static int google_storage_bucket = 2131689532;
        public static int package_name = 2131689534;
        public static int project_id = 2131689535;
        public static int title_activity_main = 2131689538;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131755013;
        public static int AppTheme_NoActionBar = 2131755014;
        public static int AppTheme_NoActionBarLaunch = 2131755015;

        private style() {}
    }

    public static final class xml {
        public static int config = 2131886080;
        public static int file_paths = 2131886081;

        private xml() {}
    }
}
