package com.norvetro.app;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_fg = 0x7f040006;
        public static int ic_launcher_fg_inset = 0x7f040007;
        public static int ic_tile_vpn = 0x7f040008;
        public static int tv_banner = 0x7f040016;
        public static int tv_banner_neutral = 0x7f040017;
    }

    public static final class color {
        private color() {}
        public static int brand_icon_background = 0x7f020002;
    }

    public static final class style {
        private style() {}
        public static int Theme_NorveTro = 0x7f0a0009;
    }
}
