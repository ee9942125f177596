package su.privevex.goodvpn;

public final class R {
    private R() {}

    public static final class style {
        public static int GoodVpnTheme = 2131689762;
        public static int OpeningTheme = 2131689783;
        private style() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        private string() {}
    }

    public static final class drawable {
        public static int claws = 2131165313;
        public static int guardian = 2131165319;
        public static int ic_back = 2131165321;
        public static int ic_chat = 2131165328;
        public static int ic_close = 2131165331;
        public static int ic_direct = 2131165332;
        public static int ic_door = 2131165333;
        public static int ic_eye = 2131165334;
        public static int ic_globe = 2131165335;
        public static int ic_power = 2131165344;
        public static int ic_russia = 2131165345;
        public static int ic_tunnel = 2131165347;
        public static int ic_wrench = 2131165348;
        public static int offline = 2131165422;
        public static int welcome = 2131165426;
        private drawable() {}
    }

    public static final class xml {
        public static int backup = 2131820544;
        private xml() {}
    }
}
