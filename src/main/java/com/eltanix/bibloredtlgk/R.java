package com.eltanix.bibloredtlgk;

public final class R {

    private R() {
    }

    public static final class color {
        public static int black = 0x7f030002;
        public static int white = 0x7f03001b;
        public static int colorPrimary = 0x7f030006;
        public static int colorPrimaryDark = 0x7f030007;
        public static int colorAccent = 0x7f030005;
        public static int status_active = 0x7f030016;
        public static int status_inactive = 0x7f030017;
        public static int status_warning = 0x7f030018;
        public static int notification_color = 0x7f030014;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090002;
        public static int ic_launcher_foreground = 0x7f090001;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f05001c;
        public static int ic_launcher_foreground = 0x7f05001d;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0b0001;
        public static int gcm_defaultSenderId = 0x7f0b0021;
        public static int google_storage_bucket = 0x7f0b0025;
        public static int project_id = 0x7f0b0063;
        public static int google_api_key = 0x7f0b0022;
        public static int google_app_id = 0x7f0b0023;
        public static int google_crash_reporting_api_key = 0x7f0b0024;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_BibloredTlgk = 0x7f0c000a;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0e0001;
        public static int backup_rules = 0x7f0e0000;
        public static int network_security_config = 0x7f0e0003;
        public static int file_paths = 0x7f0e0002;

        private xml() {
        }
    }
}
