package com.caltevio.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int bg           = 0x7f010000;
        public static int cover_ph     = 0x7f010001;
        public static int divider      = 0x7f010002;
        public static int ic_launcher_bg = 0x7f010003;
        public static int perm_card    = 0x7f010004;
        public static int primary      = 0x7f010005;
        public static int text_main    = 0x7f010006;
        public static int text_sub     = 0x7f010007;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_back      = 0x7f020000;
        public static int ic_file      = 0x7f020001;
        public static int ic_folder    = 0x7f020002;
        public static int ic_launcher_fg = 0x7f020003;
    }

    public static final class id {
        private id() {}
        public static int author       = 0x7f030000;
        public static int bottomBar    = 0x7f030001;
        public static int btnBack      = 0x7f030002;
        public static int btnPick      = 0x7f030003;
        public static int cover        = 0x7f030004;
        public static int cover_path_tag = 0x7f030005;
        public static int emptyText    = 0x7f030006;
        public static int grid         = 0x7f030007;
        public static int icon         = 0x7f030008;
        public static int importBtn    = 0x7f030009;
        public static int infoBar      = 0x7f03000a;
        public static int list         = 0x7f03000b;
        public static int name         = 0x7f03000c;
        public static int permBtn      = 0x7f03000d;
        public static int permCard     = 0x7f03000e;
        public static int title        = 0x7f03000f;
        public static int touchOverlay = 0x7f030010;
        public static int tvEmpty      = 0x7f030011;
        public static int tvPath       = 0x7f030012;
        public static int webView      = 0x7f030013;
    }

    public static final class layout {
        private layout() {}
        public static int activity_book    = 0x7f040000;
        public static int activity_file_browser = 0x7f040001;
        public static int activity_main    = 0x7f040002;
        public static int item_book        = 0x7f040003;
        public static int item_file        = 0x7f040004;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher        = 0x7f050000;
        public static int ic_launcher_round  = 0x7f050001;
    }

    public static final class string {
        private string() {}
        public static int action_cancel    = 0x7f060000;
        public static int action_delete    = 0x7f060001;
        public static int action_done      = 0x7f060002;
        public static int app_name         = 0x7f060003;
        public static int browser_empty    = 0x7f060004;
        public static int browser_title    = 0x7f060005;
        public static int dialog_delete_msg = 0x7f060006;
        public static int dialog_delete_title = 0x7f060007;
        public static int fam_book         = 0x7f060008;
        public static int fam_sans         = 0x7f060009;
        public static int fam_serif        = 0x7f06000a;
        public static int font_in_use      = 0x7f06000b;
        public static int font_ok          = 0x7f06000c;
        public static int footnote_empty   = 0x7f06000d;
        public static int footnote_title   = 0x7f06000e;
        public static int image_fail       = 0x7f06000f;
        public static int import_need_local = 0x7f060010;
        public static int import_not_epub = 0x7f060011;
        public static int import_pick  = 0x7f060012;
        public static int info_fmt         = 0x7f060013;
        public static int menu_import      = 0x7f060014;
        public static int notes_title      = 0x7f060015;
        public static int open_fail        = 0x7f060016;
        public static int opening          = 0x7f060017;
        public static int perm_desc        = 0x7f060018;
        public static int perm_fallback    = 0x7f060019;
        public static int perm_grant       = 0x7f06001a;
        public static int perm_title       = 0x7f06001b;
        public static int pick_font_btn    = 0x7f06001c;
        public static int pick_font_fail   = 0x7f06001d;
        public static int search_btn       = 0x7f06001e;
        public static int search_done      = 0x7f06001f;
        public static int search_hint      = 0x7f060020;
        public static int search_progress  = 0x7f060021;
        public static int search_regex     = 0x7f060022;
        public static int search_stopped   = 0x7f060023;
        public static int search_title     = 0x7f060024;
        public static int sel_copied       = 0x7f060025;
        public static int sel_copy         = 0x7f060026;
        public static int sel_search       = 0x7f060027;
        public static int sel_share        = 0x7f060028;
        public static int set_custom_font  = 0x7f060029;
        public static int set_family       = 0x7f06002a;
        public static int set_fn_font      = 0x7f06002b;
        public static int set_font         = 0x7f06002c;
        public static int set_line         = 0x7f06002d;
        public static int set_margin       = 0x7f06002e;
        public static int set_margin_bottom = 0x7f06002f;
        public static int set_margin_left  = 0x7f060030;
        public static int set_margin_right = 0x7f060031;
        public static int set_margin_top   = 0x7f060032;
        public static int set_theme        = 0x7f060033;
        public static int settings_title   = 0x7f060034;
        public static int shelf_empty      = 0x7f060035;
        public static int shelf_title      = 0x7f060036;
        public static int theme_night      = 0x7f060037;
        public static int theme_paper      = 0x7f060038;
        public static int theme_white      = 0x7f060039;
        public static int tip_importing    = 0x7f06003a;
        public static int tip_no_permission = 0x7f06003b;
        public static int toc_empty        = 0x7f06003c;
        public static int toc_filter_hint  = 0x7f06003d;
        public static int toc_title        = 0x7f06003e;
    }

    public static final class style {
        private style() {}
        public static int Theme_OnlyRead = 0x7f070000;
    }
}
