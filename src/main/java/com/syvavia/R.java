package com.syvavia;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int button=0x7f020001;
        public static final int image=0x7f020002;
        public static final int logo=0x7f020003;
        public static final int logo1=0x7f020004;
        public static final int title=0x7f020005;
    }
    public static final class id {
        public static final int image=0x7f070003;
        public static final int image_from_mobile=0x7f070004;
        public static final int logo=0x7f07000a;
        public static final int sign_in_page_button_direct_sign=0x7f07000d;
        public static final int sign_in_page_button_sign=0x7f070013;
        public static final int sign_in_page_fixed_direct_sign=0x7f07000c;
        public static final int sign_in_page_fixed_password=0x7f070011;
        public static final int sign_in_page_fixed_sign=0x7f07000e;
        public static final int sign_in_page_fixed_title=0x7f07000b;
        public static final int sign_in_page_fixed_username=0x7f07000f;
        public static final int sign_in_page_layout_direct_sign=0x7f070002;
        public static final int sign_in_page_password=0x7f070012;
        public static final int sign_in_page_username=0x7f070010;
        public static final int signup=0x7f070014;
        public static final int submit=0x7f070008;
        public static final int take_photo=0x7f070005;
        public static final int text=0x7f070006;
        public static final int title_layout=0x7f070009;
        public static final int total_linearlayout=0x7f070000;
        public static final int twitts=0x7f070007;
        public static final int widget131=0x7f070001;
    }
    public static final class layout {
        public static final int info=0x7f030000;
        public static final int sign_in_page=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
    }
}
