package com.xiaomi.mitv.commonwidget;

public final class R {
	private R() {
	}

	public static final class string {
		public static final int dialog_negative = 0x7f0f0090;
		public static final int dialog_positive = 0x7f0f0091;
		
		private string() {
		}
	}
	
	public static final class style {
        public static final int btn_default = 0x7f1001d7;

        public static final int tv_dialog_fragment = 0x7f1001d9;

        private style() {
        }
    }
	
	public static final class dimen {
        public static final int btn_default_text_size = 0x7f070058;

        public static final int btn_min_height = 0x7f070059;

        public static final int btn_min_width = 0x7f07005a;

        public static final int btn_padding = 0x7f07005b;

        public static final int dialog_button_single_width = 0x7f070065;

        public static final int dialog_button_width = 0x7f070066;

        public static final int dialog_common_width = 0x7f070067;

        public static final int dialog_text_width = 0x7f07006c;

        public static final int diaolog_scroll_max_height = 0x7f07006d;

        private dimen() {
        }
    }
	
	public static final class drawable {
        public static final int btn_bg = 0x7f08005a;

        public static final int btn_bg_highlight = 0x7f08005b;

        public static final int btn_bg_normal = 0x7f08005c;

        public static final int dialog_bg = 0x7f08008b;

        private drawable() {
        }
    }
	
	public static final class layout {
        public static final int dialog_bottom_button = 0x7f0c0023;

        public static final int dialog_common_fragment = 0x7f0c0024;

        private layout() {
        }
    }
	
	public static final class color {
        public static final int tv_btn_text_color = 0x7f0600f7;

        public static final int tv_dialog_trans = 0x7f0600f8;

        public static final int tv_white = 0x7f0600f9;

        private color() {
        }
    }
	
	public static final class id {
        public static final int dialog_common_description = 0x7f0a008e;

        public static final int dialog_common_icon = 0x7f0a0090;

        public static final int dialog_common_title = 0x7f0a0091;

        public static final int dialog_description_scroll = 0x7f0a0092;

        public static final int dialog_negative = 0x7f0a0093;

        public static final int dialog_positive = 0x7f0a0094;

        public static final int dialog_single = 0x7f0a0095;

        private id() {
        }
    }
	
	public static final class animator {
        public static final int tv_btn_scale = 0x7f020020;

        private animator() {
        }
    }
}
