package com.alrovo.streamdoctor;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_buffering = 0x7f010000;
        public static int ic_device = 0x7f010001;
        public static int ic_dns = 0x7f010002;
        public static int ic_internet = 0x7f010003;
        public static int ic_network = 0x7f010004;
        public static int ic_report = 0x7f010005;
        public static int ic_scan = 0x7f010006;
        public static int ic_solutions = 0x7f010007;
        public static int ic_speed = 0x7f010008;
        public static int ic_stream = 0x7f010009;
        public static int screen_backdrop = 0x7f01000a;
        public static int streamdoctor_icon = 0x7f01000b;
        public static int tv_banner = 0x7f01000c;
        public static int tv_banner_320x180 = 0x7f01000d;
        public static int wordmark = 0x7f01000e;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f020000;
    }

    public static final class style {
        private style() {
        }

        public static int StreamDoctorTheme = 0x7f030000;
    }
}
