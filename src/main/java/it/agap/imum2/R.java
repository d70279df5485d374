package it.agap.imum2;

public final class R {

    public static final class color {
        public static int black = 2131099682;
        public static int ic_launcher_background = 2131099707;
        public static int purple_200 = 2131099730;
        public static int purple_500 = 2131099731;
        public static int purple_700 = 2131099732;
        public static int teal_200 = 2131099745;
        public static int teal_700 = 2131099746;
        public static int white = 2131099751;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230823;
        public static int ic_launcher_foreground = 2131230824;
        public static int ic_launcher_playstore = 2131230825;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131623964;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Itagapmum2 = 2131689742;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131820544;
        public static int data_extraction_rules = 2131820545;

        private xml() {
        }
    }

    private R() {
    }
}
