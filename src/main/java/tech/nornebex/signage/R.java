package tech.nornebex.signage;

public final class R {

    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f080001;
        public static int holding_hint = 0x7f08000a;
        public static int holding_connecting = 0x7f080009;
        public static int holding_recovering = 0x7f08000b;
        public static int holding_starting = 0x7f08000c;
    }

    public static final class style {
        private style() {}
        public static int Theme_SignagePlayer = 0x7f090005;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f040007;
        public static int brand_logo = 0x7f040000;
    }

    public static final class xml {
        private xml() {}
        public static int device_admin = 0x7f0b0000;
    }
}
