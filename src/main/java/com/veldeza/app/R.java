package com.veldeza.app;

/**
 * Resource ids (a mirror of the R.java that aapt generates).
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f070093;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001e;
    }

    public static final class color {
        private color() {}
        public static int bg_dark        = 0x7f050023;
        public static int amber_primary  = 0x7f05001c;
        public static int amber_dark     = 0x7f05001b;
        public static int white          = 0x7f050308;
    }

    public static final class style {
        private style() {}
        public static int Theme_VeldeZa = 0x7f0f0274;
    }
}
