package com.lannorex.day0_client;

public final class R {
    private R() {}

    public static final class color {
        public static int day0_launch_background = 0x7F040008;
        public static int ic_launcher_background = 0x7F040009;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7F060006;
        public static int launch_background = 0x7F060007;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7F0A0000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7F0B0001;

        private string() {}
    }

    public static final class style {
        public static int LaunchTheme = 0x7F0C0000;
        public static int NormalTheme = 0x7F0C0001;

        private style() {}
    }
}
