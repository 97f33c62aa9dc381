package com.mirito.mdmagent;

public final class R {
    private R() {
    }

    public static final class color {
        public static int mirito_black = 2131034207;
        public static int mirito_border = 2131034208;
        public static int mirito_danger = 2131034209;
        public static int mirito_muted = 2131034210;
        public static int mirito_success = 2131034211;
        public static int mirito_surface = 2131034212;
        public static int mirito_yellow = 2131034213;
        public static int mirito_yellow_hover = 2131034214;
        public static int mirito_yellow_soft = 2131034215;

        private color() {
        }
    }

    public static final class id {
        public static int apiBase = 2131230801;
        public static int enableAdminBtn = 2131230899;
        public static int enrollBtn = 2131230902;
        public static int enrollmentToken = 2131230903;
        public static int pairingCode = 2131231068;
        public static int startPollBtn = 2131231148;
        public static int statusBadge = 2131231153;
        public static int statusText = 2131231154;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int device_admin_description = 2131623983;
        public static int device_admin_label = 2131623984;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_MiriToMdm = 2131690023;
        public static int Widget_MiriToMdm_Button = 2131690301;
        public static int Widget_MiriToMdm_Button_Secondary = 2131690302;

        private style() {
        }
    }

    public static final class xml {
        public static int device_admin_policies = 2131820544;

        private xml() {
        }
    }
}
