package com.valdatix.thermal_printer;

public final class R {
    private R() {}

    public static final class string {
        public static int connected_device = 2131689539;
        public static int device_off = 2131689541;
        public static int fail_connect_bt = 2131689547;
        public static int fail_write_data = 2131689548;
        public static int lost_connection_bt = 2131689553;
        public static int not_permissions = 2131689606;
        public static int not_usb_manager = 2131689608;
        public static int user_refuse_perm = 2131689623;

        private string() {}
    }
}
