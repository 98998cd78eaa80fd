package com.eldevan.usbmirror;

public final class R {


    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_icon = 2131558400;
        public static int ic_icon_round = 2131558402;

    }


    public static final class drawable {
        private drawable() {
        }
        public static int ic_icon_background = 2131165331;
        public static int ic_icon_foreground = 2131165332;


    }
    private R() {
    }
}
