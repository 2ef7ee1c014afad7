package com.norbelix.backup;

public final class R {

    private R() {
    }

    public static final class id {
        public static int btnBackup = 2131230818;
        public static int btnDevice = 2131230819;
        public static int btnTest = 2131230820;
        public static int connectionOverlay = 2131230846;
        public static int mainContent = 2131230963;
        public static int txtConnectionHint = 2131231196;
        public static int txtConnectionTitle = 2131231197;
        public static int txtLog = 2131231198;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131034854;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165322;
        public static int ic_launcher_foreground = 2131165323;
        public static int ic_ysk_mark = 2131165332;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class style {
        public static int Base_Theme_YSKBackup = 2131755128;
        public static int Theme_YSKBackup = 2131755634;

        private style() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {
        }
    }
}
