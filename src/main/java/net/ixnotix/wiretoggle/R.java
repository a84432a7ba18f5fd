package net.ixnotix.wiretoggle;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f070090;
        public static int ic_launcher_foreground = 0x7f070091;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001d;
        public static int activity_edit_profile = 0x7f0b001c;
        public static int item_profile = 0x7f0b002e;
    }

    public static final class id {
        private id() {}
        public static int toolbar = 0x7f0801b2;
        public static int rvProfiles = 0x7f080145;
        public static int fabAddProfile = 0x7f0800a6;
        public static int btnToggleService = 0x7f08005b;

        public static int etName = 0x7f0800a0;
        public static int etSsid = 0x7f0800a1;
        public static int etTunnelName = 0x7f0800a2;
        public static int checkboxMobileDefault = 0x7f080066;
        public static int btnSave = 0x7f08005a;
        public static int tilName = 0x7f0801aa;
        public static int tilSsid = 0x7f0801ab;
        public static int tilTunnelName = 0x7f0801ac;

        public static int tvProfileName = 0x7f0801be;
        public static int tvSsidLabel = 0x7f0801bf;
        public static int tvTunnelName = 0x7f0801c0;
        public static int switchEnabled = 0x7f08018b;
        public static int btnEdit = 0x7f080059;
        public static int btnDelete = 0x7f080058;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
    }

    public static final class color {
        private color() {}
        public static int colorPrimary = 0x7f050031;
        public static int colorPrimaryDark = 0x7f050032;
        public static int colorAccent = 0x7f05002f;
        public static int colorOnPrimary = 0x7f050030;
    }

    public static final class style {
        private style() {}
        public static int Theme_WireToggle = 0x7f100268;
    }
}
