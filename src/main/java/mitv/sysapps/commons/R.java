package mitv.sysapps.commons;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131689518;
        public static final int sysappscommons_qrcode_box = 2131689932;
        public static final int sysappscommons_qrcode_projector = 2131689933;
        public static final int sysappscommons_qrcode_text = 2131689934;
        public static final int sysappscommons_qrcode_tv = 2131689935;

        private string() {
        }
    }

    public static final class layout {
        public static final int sysappscommons_qrcode_view = 2131492998;

        private layout() {
        }
    }

    public static final class id {
        public static final int sysappscommons_qrcode_image = 2131362189;
        public static final int sysappscommons_qrcode_layout = 2131362190;
        public static final int sysappscommons_qrcode_planet_blue = 2131362191;
        public static final int sysappscommons_qrcode_planet_red = 2131362192;
        public static final int sysappscommons_qrcode_planet_skyblue = 2131362193;
        public static final int sysappscommons_qrcode_planet_yellow = 2131362194;
        public static final int sysappscommons_qrcode_text = 2131362195;

        private id() {
        }
    }

    public static final class drawable {
        public static final int sysappscommons_qrcode_bg = 2131231129;
        public static final int sysappscommons_qrcode_planet_blue = 2131231130;
        public static final int sysappscommons_qrcode_planet_red = 2131231131;
        public static final int sysappscommons_qrcode_planet_skyblue = 2131231132;
        public static final int sysappscommons_qrcode_planet_yellow = 2131231133;
        public static final int sysappscommons_qrcode_xm_box = 2131231134;
        public static final int sysappscommons_qrcode_xm_tv = 2131231135;

        private drawable() {
        }
    }

    public static final class dimen {
        public static final int sysappscommons_qrcode_image_h = 2131165585;
        public static final int sysappscommons_qrcode_image_w = 2131165586;
        public static final int sysappscommons_qrcode_planet_blue_h = 2131165587;
        public static final int sysappscommons_qrcode_planet_blue_marginleft = 2131165588;
        public static final int sysappscommons_qrcode_planet_blue_margintop = 2131165589;
        public static final int sysappscommons_qrcode_planet_blue_upon = 2131165590;
        public static final int sysappscommons_qrcode_planet_blue_w = 2131165591;
        public static final int sysappscommons_qrcode_planet_red_h = 2131165592;
        public static final int sysappscommons_qrcode_planet_red_w = 2131165593;
        public static final int sysappscommons_qrcode_planet_skyblue_h = 2131165594;
        public static final int sysappscommons_qrcode_planet_skyblue_w = 2131165595;
        public static final int sysappscommons_qrcode_planet_yellow_h = 2131165596;
        public static final int sysappscommons_qrcode_planet_yellow_w = 2131165597;
        public static final int sysappscommons_qrcode_text_size = 2131165598;
        public static final int sysappscommons_text_top = 2131165599;

        private dimen() {
        }
    }

    public static final class color {
        public static final int sysappscommons_color_qrcode_bg_left_top = 2131099873;
        public static final int sysappscommons_color_qrcode_bg_right_bottom = 2131099874;

        private color() {
        }
    }
}
