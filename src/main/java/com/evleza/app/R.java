package com.evleza.app;

/** Resource ids. */
public final class R {
    public static final class string {
        public static int app_name = 2131623966;
        private string() {}
    }
    public static final class drawable {
        public static int splash = 2131230860;
        public static int ic_notify = 2131230846;
        private drawable() {}
    }
    public static final class color {
        public static int bg = 2131099681;
        public static int icon_bg = 2131099714;
        private color() {}
    }
    public static final class style {
        public static int AppTheme = 2131689477;
        private style() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_fg = 2131558401;
        private mipmap() {}
    }
    private R() {}
}
