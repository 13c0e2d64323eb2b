package com.pelberex.unity;

public final class R {
    public static final class drawable {
        public static final int notification_collapsed_background_tmp = 0x7f020180;
        public static final int notification_collapsed_icon_left_tmp = 0x7f020182;
        public static final int notification_collapsed_icon_right_tmp = 0x7f020184;
    }
    public static final class layout {
        public static final int notification_collapsed_tmp = 0x7f03004b;
    }
    public static final class id {
        public static final int notification_collapsed_background_id = 0x7f0f0102;
        public static final int notification_collapsed_icon_left_id = 0x7f0f0100;
        public static final int notification_collapsed_icon_right_id = 0x7f0f0101;
        public static final int notification_text = 0x7f0f0104;
        public static final int notification_title = 0x7f0f0103;
    }
    public static final class string {
        public static final int notification_text_tmp = 0x7f0900ba;
        public static final int notification_title_tmp = 0x7f0900bb;
    }
    public static final class raw {
        public static final int notification = 2131230720;
    }
}
