package com.syrodex.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f020004;
        public static int syrodex_bg = 0x7f020005;
        public static int syrodex_bg_dark = 0x7f020006;
        public static int syrodex_primary = 0x7f020007;
        private color() {}
    }

    public static final class drawable {
        public static int ic_stat_syrodex = 0x7f040006;
        public static int ic_stat_syrodex_chat = 0x7f040007;
        public static int ic_stat_syrodex_vpn = 0x7f040008;
        public static int syrodex_logo = 0x7f040009;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;
        private mipmap() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0d0000;
        public static int syrodex_update_paths = 0x7f0d0001;
        private xml() {}
    }

    public static final class raw {
        public static int call_end = 0x7f090000;
        public static int message = 0x7f090001;
        public static int ring_in = 0x7f090002;
        public static int ring_out = 0x7f090003;
        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0003;
        private string() {}
    }

    public static final class style {
        public static int Theme_Syrodex = 0x7f0b0009;
        private style() {}
    }
}
