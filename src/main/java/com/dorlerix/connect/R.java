package com.dorlerix.connect;

public final class R {
    private R() {}

    public static final class color {
        public static final int primaryColor=2131034178;
        public static final int primaryDarkColor=2131034179;
        public static final int primaryLightColor=2131034180;
        public static final int primaryTextColor=2131034181;
        public static final int secondaryColor=2131034192;
        public static final int secondaryDarkColor=2131034193;
        public static final int secondaryLightColor=2131034194;
        public static final int secondaryTextColor=2131034195;
        private color() {}
    }

    public static final class drawable {
        public static final int device_com_dorlerix_absorbance1=2131165282;
        public static final int device_com_dorlerix_absorbance96=2131165283;
        public static final int ic_baseline_usb_24=2131165285;
        public static final int ic_cable=2131165286;
        public static final int ic_launcher_background=2131165287;
        public static final int ic_launcher_foreground=2131165288;
        public static final int ic_net_0=2131165289;
        public static final int ic_net_1=2131165290;
        public static final int ic_net_2=2131165291;
        public static final int ic_net_3=2131165292;
        public static final int ic_net_4=2131165293;
        public static final int ic_net_connected=2131165294;
        public static final int ic_pc=2131165295;
        public static final int ic_pc_disabled=2131165296;
        public static final int ic_phone=2131165297;
        public static final int net_anim=2131165298;
        public static final int net_anim_smooth=2131165299;
        public static final int rounded_rectangle=2131165313;
        private drawable() {}
    }

    public static final class font {
        public static final int reader_pro_regular=2131230720;
        private font() {}
    }

    public static final class id {
        public static final int button_grant_permissions=2131296328;
        public static final int cable=2131296329;
        public static final int device_type=2131296347;
        public static final int fragment_container=2131296361;
        public static final int ip=2131296378;
        public static final int ipLabel=2131296379;
        public static final int linearLayout=2131296389;
        public static final int net_await=2131296398;
        public static final int pc=2131296411;
        public static final int permission_missing_device=2131296413;
        public static final int phone=2131296414;
        public static final int port=2131296415;
        public static final int portLabel=2131296416;
        public static final int statusLabel=2131296462;
        private id() {}
    }

    public static final class layout {
        public static final int activity_main=2131492892;
        public static final int fragment_connected=2131492895;
        public static final int fragment_no_device=2131492896;
        public static final int fragment_no_permission=2131492897;
        private layout() {}
    }

    public static final class mipmap {
        public static final int ic_launcher=2131623936;
        public static final int ic_launcher_round=2131623937;
        private mipmap() {}
    }

    public static final class string {
        public static final int app_name=2131689499;
        public static final int connection_offline=2131689500;
        public static final int device_status_waiting=2131689502;
        public static final int grant_permissions=2131689504;
        public static final int ip_local=2131689505;
        public static final int port=2131689507;
        private string() {}
    }

    public static final class style {
        public static final int Theme_DorlerixConnect=2131755310;
        private style() {}
    }

    public static final class xml {
        public static final int device_filter=2131886080;
        private xml() {}
    }
}
