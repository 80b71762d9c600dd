package com.briririo.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int cream = 0x7f05002b;
        public static int gold = 0x7f050034;
        public static int gold_dark = 0x7f050035;
        public static int ic_launcher_bg = 0x7f050038;
        public static int navy = 0x7f050045;
        public static int navy_dark = 0x7f050046;
    }

    public static final class id {
        private id() {}
        public static int bootOverlay = 0x7f080040;
        public static int bootWordmark = 0x7f080042;
        public static int bootTagline = 0x7f080041;
        public static int webView = 0x7f0800be;
        public static int errorView = 0x7f080055;
        public static int retryButton = 0x7f080078;
        // update dialog
        public static int updateTitle = 0x7f0800b6;
        public static int updateVersion = 0x7f0800b7;
        public static int updateProgress = 0x7f0800b4;
        public static int updateProgressText = 0x7f0800b5;
        public static int updateNotes = 0x7f0800b2;
        public static int updateNowButton = 0x7f0800b3;
        public static int updateLaterButton = 0x7f0800b1;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int dialog_update = 0x7f0b001e;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
        public static int error_title_bn = 0x7f0d0027;
        public static int error_body_bn = 0x7f0d0025;
        public static int error_title_en = 0x7f0d0028;
        public static int error_body_en = 0x7f0d0026;
        public static int retry = 0x7f0d002c;
        // update dialog
        public static int update_title = 0x7f0d0038;
        public static int update_now = 0x7f0d0033;
        public static int update_later = 0x7f0d0032;
        public static int downloading = 0x7f0d0024;
        public static int update_downloading = 0x7f0d002f;
        public static int update_failed_title = 0x7f0d0031;
        public static int update_failed_body = 0x7f0d0030;
        public static int update_retry = 0x7f0d0037;
        public static int update_perm_title = 0x7f0d0036;
        public static int update_perm_body = 0x7f0d0034;
        public static int update_perm_go = 0x7f0d0035;
        // exit confirmation dialog
        public static int exit_confirm_message = 0x7f0d002b;
        public static int exit_confirm_exit = 0x7f0d002a;
        public static int exit_confirm_cancel = 0x7f0d0029;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_splash_empty = 0x7f07005e;
        public static int logo_book = 0x7f07005f;
        public static int bg_update_card = 0x7f07004f;
    }

    public static final class style {
        private style() {}
        public static int Theme_BririRio_Splash = 0x7f0e010b;
        public static int Theme_BririRio = 0x7f0e010a;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f100000;
    }
}
