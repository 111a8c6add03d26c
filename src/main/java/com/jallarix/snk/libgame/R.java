package com.jallarix.snk.libgame;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int game_view_content_description = 2131427364;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int snk_close_button = 2131034153;
        public static int snk_startup_bg = 2131034154;
    }

    public static final class layout {
        private layout() {
        }

        public static int snk_vvp4_activity = 2131296266;
        public static int snk_startup_activity = 2131296265;
        public static int snk_login_wait_activity = 2131296264;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 2131623936;
    }

    public static final class id {
        private id() {
        }

        public static int imageView = 2131165256;
        public static int closeBtn = 2131165236;
        public static int processText = 2131165276;
    }
}
