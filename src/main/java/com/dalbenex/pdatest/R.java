package com.dalbenex.pdatest;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f020000;
        private string() {}
    }

    public static final class drawable {
        public static int ic_pda = 0x7f010000;
        private drawable() {}
    }
}
