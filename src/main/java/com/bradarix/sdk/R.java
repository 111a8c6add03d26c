package com.bradarix.sdk;

/**
 * 资源ID类
 */
public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        /**
         * 应用名称资源ID
         */
        public static int hhgu_app_name = 2131427367;
    }

    public static final class mipmap {
        private mipmap() {
        }

        /**
         * 图标资源ID
         */
        public static int hhgu_icon_launcher = 2131361792;
    }
}
