package com.peldevel.nextwork;

public final class R {

    private R() {
    }

    public static final class color {

        public static int black;

        public static int purple_200;

        public static int purple_500;

        public static int purple_700;

        public static int teal_200;

        public static int teal_700;

        public static int white;

        private color() {
        }

        static {

            black = 0x7f020002;

            purple_200 = 0x7f020007;

            purple_500 = 0x7f020008;

            purple_700 = 0x7f020009;

            teal_200 = 0x7f02000a;

            teal_700 = 0x7f02000b;

            white = 0x7f02000e;
        }
    }

    public static final class drawable {

        public static int ic_launcher_background;

        public static int ic_launcher_foreground;

        private drawable() {
        }

        static {

            ic_launcher_background = 0x7f040008;

            ic_launcher_foreground = 0x7f040009;
        }
    }

    public static final class mipmap {

        public static int ic_launcher;

        public static int ic_launcher_round;

        private mipmap() {
        }

        static {

            ic_launcher = 0x7f080000;

            ic_launcher_round = 0x7f080001;
        }
    }

    public static final class string {

        public static int app_name;

        private string() {
        }

        static {

            app_name = 0x7f090003;
        }
    }

    public static final class style {

        public static int Theme_NextWork;

        private style() {
        }

        static {

            Theme_NextWork = 0x7f0a0009;
        }
    }

    public static final class xml {

        public static int backup_rules;

        public static int data_extraction_rules;

        private xml() {
        }

        static {

            backup_rules = 0x7f0c0000;

            data_extraction_rules = 0x7f0c0001;
        }
    }
}
