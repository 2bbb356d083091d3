package dev.oneoff.ytblock;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name           = 0x7f040000;
        public static int mode_basic         = 0x7f040004;
        public static int mode_owner         = 0x7f040005;
        public static int turn_on            = 0x7f040015;
        public static int turn_off           = 0x7f040014;
        public static int status_on          = 0x7f040012;
        public static int status_off         = 0x7f040011;
        public static int status_stopped     = 0x7f040013;
        public static int vpn_denied         = 0x7f040016;
        public static int set_pin            = 0x7f04000f;
        public static int enter_pin          = 0x7f040001;
        public static int pin_hint           = 0x7f040008;
        public static int pin_again_hint     = 0x7f040006;
        public static int pin_too_short      = 0x7f04000b;
        public static int pin_mismatch       = 0x7f04000a;
        public static int pin_wrong          = 0x7f04000c;
        public static int pin_locked         = 0x7f040009;
        public static int warn_private_dns   = 0x7f040017;
        public static int hide_icon          = 0x7f040002;
        public static int show_icon          = 0x7f040010;
        public static int hide_icon_confirm  = 0x7f040003;
        public static int remove_owner       = 0x7f04000d;
        public static int remove_owner_confirm = 0x7f04000e;
        public static int pin_explain        = 0x7f040007;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f020000;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f060000;
    }

    public static final class xml {
        private xml() {}
        public static int device_admin = 0x7f050000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f030000;
    }
}
