package com.quaveno.walkerbrownradio;

public final class R {

    private R() {
        // Private constructor to prevent instantiation
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131820572;
        public static int volume = 2131820872;
        public static int station_name = 2131820864;
        public static int station_tagline = 2131820865;
        public static int now_playing = 2131820842;
        public static int live_status = 2131820676;
        public static int paused_status = 2131820849;
        public static int play_stream = 2131820850;
        public static int pause_stream = 2131820848;
        public static int splash_subtitle = 2131820860;
    }

    public static final class color {
        private color() {}

        public static int kwbe_blue = 2131099751;
        public static int kwbe_blue_light = 2131099752;
        public static int kwbe_dark = 2131099753;
        public static int white = 2131100435;
        public static int black = 2131099681;
    }

    public static final class drawable {
        private drawable() {}

        public static int kwbe_logo = 2131230954;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;
    }

    public static final class style {
        private style() {}

        public static int Theme_KWBERadio = 2131886673;
    }
}
