package cn.fensadex.common;

public final class R {
    public static final class attr {
        public static final int actionSheetBackground = 0x7f010003;
        public static final int actionSheetPadding = 0x7f01000b;
        public static final int actionSheetStyle = 0x7f010002;
        public static final int actionSheetTextSize = 0x7f01000e;
        public static final int cancelButtonBackground = 0x7f010004;
        public static final int cancelButtonMarginTop = 0x7f01000d;
        public static final int cancelButtonTextColor = 0x7f010009;
        public static final int layout_x = 0x7f010000;
        public static final int layout_y = 0x7f010001;
        public static final int otherButtonBottomBackground = 0x7f010007;
        public static final int otherButtonMiddleBackground = 0x7f010006;
        public static final int otherButtonSingleBackground = 0x7f010008;
        public static final int otherButtonSpacing = 0x7f01000c;
        public static final int otherButtonTextColor = 0x7f01000a;
        public static final int otherButtonTopBackground = 0x7f010005;
        public static final int sc_border_width = 0x7f010010;
        public static final int sc_checked_text_color = 0x7f010012;
        public static final int sc_corner_radius = 0x7f01000f;
        public static final int sc_tint_color = 0x7f010011;
    }
    public static final class color {
        public static final int black = 0x7f050000;
        public static final int black_deep = 0x7f050027;
        public static final int bottom_bar_normal_bg = 0x7f050016;
        public static final int bottom_text_color_normal = 0x7f050017;
        public static final int btn_blue_normal = 0x7f05001f;
        public static final int btn_blue_pressed = 0x7f050020;
        public static final int btn_gray_normal = 0x7f05001c;
        public static final int btn_gray_pressed = 0x7f05001e;
        public static final int btn_gray_pressed_status = 0x7f05001d;
        public static final int btn_green_noraml = 0x7f05001a;
        public static final int btn_green_pressed = 0x7f05001b;
        public static final int btn_login_normal = 0x7f050008;
        public static final int btn_login_pressed = 0x7f050009;
        public static final int btn_logout_normal = 0x7f05000a;
        public static final int btn_logout_pressed = 0x7f05000b;
        public static final int btn_pressed_green_solid = 0x7f050012;
        public static final int btn_register_normal = 0x7f05000c;
        public static final int btn_register_pressed = 0x7f05000d;
        public static final int btn_white_normal = 0x7f050018;
        public static final int btn_white_pressed = 0x7f050019;
        public static final int common_bg = 0x7f050011;
        public static final int common_bottom_bar_normal_bg = 0x7f05000e;
        public static final int common_bottom_bar_selected_bg = 0x7f05000f;
        public static final int common_botton_bar_blue = 0x7f050010;
        public static final int common_top_bar_blue = 0x7f050007;
        public static final int divider_list = 0x7f050013;
        public static final int error_item_color = 0x7f050015;
        public static final int gray = 0x7f050004;
        public static final int grey = 0x7f050003;
        public static final int grid_state_focused = 0x7f050025;
        public static final int grid_state_pressed = 0x7f050024;
        public static final int header_bar = 0x7f050014;
        public static final int orange = 0x7f050021;
        public static final int radio_button_selected_color = 0x7f050028;
        public static final int radio_button_unselected_color = 0x7f050029;
        public static final int seek_progress = 0x7f050006;
        public static final int seek_thumb = 0x7f050005;
        public static final int splash = 0x7f050001;
        public static final int voip_interface_text_color = 0x7f050026;
        public static final int white = 0x7f050002;
        public static final int gray_normal = 0x7f050023;  
        public static final int gray_pressed = 0x7f050022;  
    }
    public static final class drawable {
    	public static final int title_bar = 0x7f02001c;
    	public static final int title_button = 0x7f02001d;
    	public static final int title_goback = 0x7f020021;
    	public static final int ic_media_play = 0x7f02000f;
    	public static final int ic_media_stop = 0x7f020010;
    	public static final int ic_menu_back = 0x7f020011;
    	public static final int error= 0x7f020007;
    	public static final int btn_close= 0x7f020001;
    	public static final int ic_record_start = 0x7f020017;
    	public static final int ic_record_stop = 0x7f020018;
    	public static final int download = 0x7f020006;
    	public static final int finish = 0x7f02000a;
    	public static final int paused = 0x7f02001a;
    	public static final int wave_0 = 0x7f020025;
        public static final int border = 0x7f020000;
        public static final int btn_close_normal = 0x7f020002;
        public static final int btn_close_pressed = 0x7f020003;
        public static final int check_off = 0x7f020004;
        public static final int check_on = 0x7f020005;
        public static final int expand_close = 0x7f020008;
        public static final int expand_open = 0x7f020009;
        public static final int good = 0x7f02000b;
        public static final int group2 = 0x7f02000c;
        public static final int group_indicator = 0x7f02000d;
        public static final int ic_menu_close = 0x7f020012;
        public static final int ic_menu_done = 0x7f020013;
        public static final int ic_menu_more = 0x7f020014;
        public static final int ic_menu_search = 0x7f020015;
        public static final int ic_menu_share = 0x7f020016;
        public static final int ic_search = 0x7f020019;          
        public static final int title_button_focused = 0x7f02001e;
        public static final int title_button_normal = 0x7f02001f;
        public static final int title_button_pressed = 0x7f020020;
        public static final int title_goback_focused = 0x7f020022;
        public static final int title_goback_normal = 0x7f020023;
        public static final int title_goback_pressed = 0x7f020024;
        public static final int wave_1 = 0x7f020026;
        public static final int wave_2 = 0x7f020027;
        public static final int wave_3 = 0x7f020028;
        public static final int wave_4 = 0x7f020029;
        public static final int wave_5 = 0x7f02002a;
    }
    public static final class id {
        public static final int ok = 0x7f0a0003;
    	public static final int play = 0x7f0a0004;
    	public static final int record = 0x7f0a0002;
        public static final int rootLayout = 0x7f0a0000;
        public static final int volume = 0x7f0a0001;
        public static final int finish = 0x7f0a0005;
        public static final int search = 0x7f0a0006;
        public static final int content = 0x7f0a0007;
     }
    public static final class menu {
        public static final int finish = 0x7f090000;
        public static final int search = 0x7f090001;
    }
    public static final class layout {
    	public static final int activity_main = 0x7f030000;
        public static final int dialog_record = 0x7f030001;
    }
    public static final class raw {
    	public static final int beep_err = 0x7f040000;
    	public static final int beep_ok  =  0x7f040001;
    }

    public static final class string {
    	public static final int status_unknown = 0x7f070029;
    	public static final int status_failure = 0x7f07002c;
    	public static final int status_online = 0x7f07002b;
    	public static final int status_offline = 0x7f07002a;
    	public static final int status_password = 0x7f07002d;
    	public static final int status_connected = 0x7f07002f;
    	public static final int status_waiting = 0x7f070030;
    	public static final int status_connecting = 0x7f07002e;
    	public static final int str_timeleft = 0x7f070042;
    	public static final int str_seltime = 0x7f070048;
    	public static final int str_seldate = 0x7f070047;
    	public static final int str_redown = 0x7f070050;
    	public static final int str_download = 0x7f07004e;
    	public static final int str_notinstall = 0x7f07004f;
    	public static final int str_failure = 0x7f07004d;
    	public static final int str_updated = 0x7f07004c;
    	public static final int str_prepare = 0x7f07004a;
    	public static final int str_downing = 0x7f070049;
    	public static final int str_inputpwd = 0x7f07004b;
    	public static final int str_cleaned = 0x7f070046;
    	public static final int str_select = 0x7f070045;

        public static final int app_name = 0x7f070000;
        public static final int app_url = 0x7f070001;
        public static final int settings = 0x7f070002;
        public static final int finish = 0x7f070003;
        public static final int cancel = 0x7f070005;
        public static final int delete = 0x7f070004;
        public static final int clear = 0x7f070008;
        public static final int edit = 0x7f070007;
        public static final int more = 0x7f070009;
        public static final int exit = 0x7f07000a;
        public static final int add = 0x7f070006;
        public static final int title = 0x7f070016;
        public static final int share = 0x7f070017;
        public static final int sendto = 0x7f070018;
        public static final int voice = 0x7f07001b;
        public static final int video = 0x7f070019;
        public static final int record = 0x7f07001e;
        public static final int camera = 0x7f07001d;
        public static final int image = 0x7f07001c;
        public static final int voice_call = 0x7f070021;
        public static final int video_call = 0x7f070022;
        public static final int regist = 0x7f070023;
        public static final int login = 0x7f070024;
        public static final int passwd = 0x7f070025;
        public static final int block = 0x7f070026;
        public static final int blocked = 0x7f070028;
        public static final int unblock = 0x7f070027;
        public static final int back = 0x7f07000b;
        public static final int close = 0x7f07000e;
        public static final int home = 0x7f07000c;
        public static final int open = 0x7f07000d;
        public static final int goback = 0x7f07000f;
        public static final int forward = 0x7f070010;
        public static final int refresh = 0x7f070011;
        public static final int search = 0x7f070012;
        public static final int invite = 0x7f070013;
        public static final int save = 0x7f070014;
        public static final int audio = 0x7f07001a;
        public static final int file = 0x7f07001f;
        public static final int print = 0x7f070015;

        public static final int str_auto = 0x7f070056; 
        public static final int str_crontab = 0x7f070052;
        public static final int str_manual = 0x7f070057;
        public static final int str_autoupdate = 0x7f070041;
        public static final int str_exiting = 0x7f070043;
        public static final int str_exitapp = 0x7f070044;
        public static final int wave_record = 0x7f070058;
        public static final int wave_listen = 0x7f070059;
        public static final int place = 0x7f070020;
        public static final int error_play_notfound = 0x7f07005b;
        public static final int error_play_file = 0x7f07005c;
        public static final int err_network = 0x7f07003a;
        public static final int err_browser = 0x7f07003c;
        public static final int err_mount = 0x7f07003b;
        public static final int err_open_audio = 0x7f07003d;
        public static final int err_open_camera = 0x7f07003e;
        public static final int err_open_intent = 0x7f070040;
        public static final int err_open_failed = 0x7f07003f;
        public static final int wait_connecting = 0x7f070039;
        public static final int wait_loading = 0x7f070038;
        public static final int wait_finding = 0x7f070037;
        public static final int hint_display = 0x7f070031;
        public static final int hint_userid = 0x7f070032;
        public static final int hint_passwd = 0x7f070033;
        public static final int hint_oldpass = 0x7f070034;
        public static final int hint_newpass = 0x7f070035;
        public static final int hint_confirm = 0x7f070036;
        public static final int str_sendemail = 0x7f070055;
        public static final int str_sendmessage = 0x7f070054;
        public static final int str_startspeech = 0x7f070053;
        public static final int str_opengps = 0x7f070051;
        public static final int outline_title = 0x7f07005a;
    }
    public static final class dimen {
        public static final int smalltext = 0x7f060002;
        public static final int navigate_height = 0x7f060003;
        public static final int activity_vertical_margin = 0x7f06000e;

        public static final int bigtext = 0x7f060000;
        public static final int text = 0x7f060001;

        public static final int activity_horizontal_margin = 0x7f06000d;
        public static final int call_button_padding_vertical = 0x7f060009;
        public static final int call_button_padding_left = 0x7f06000a;
        public static final int call_button_padding_right = 0x7f06000b;

        public static final int sidebar_text_size = 0x7f06000c;
        public static final int radio_button_conner_radius = 0x7f060011;
        public static final int radio_button_stroke_border = 0x7f060012;

        public static final int field_margin_right = 0x7f060008;
        public static final int field_textsize = 0x7f060007;
        public static final int chat_space = 0x7f060006;
        public static final int chat_margin = 0x7f060005;
        public static final int chat_avatar = 0x7f060004;
        public static final int image_thumbnail_size = 0x7f06000f;
        public static final int image_thumbnail_spacing = 0x7f060010;
    }

    public static final class style {
    	public static final int MediaButton = 0x7f080000;
        public static final int MediaButton_Play = 0x7f080002;
        public static final int MediaText = 0x7f080004;
        public static final int MediaButton_Next = 0x7f080003;
        public static final int MediaButton_Previous = 0x7f080001;
        public static final int ActionBar = 0x7f080006;
        public static final int TitleTextStyle = 0x7f080005;
        public static final int OverFlow = 0x7f080007;
        public static final int AppBaseTheme = 0x7f080008;
        public static final int AppFullscreen = 0x7f080009;
    }
    public static final class styleable {
        public static final int[] ActionSheet = {
            0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005,
            0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009,
            0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d,
            0x7f01000e
        };
        public static final int ActionSheet_actionSheetBackground = 1;
        public static final int ActionSheet_actionSheetPadding = 9;
        public static final int ActionSheet_actionSheetStyle = 0;
        public static final int ActionSheet_actionSheetTextSize = 12;
        public static final int ActionSheet_cancelButtonBackground = 2;
        public static final int ActionSheet_cancelButtonMarginTop = 11;
        public static final int ActionSheet_cancelButtonTextColor = 7;
        public static final int ActionSheet_otherButtonBottomBackground = 5;
        public static final int ActionSheet_otherButtonMiddleBackground = 4;
        public static final int ActionSheet_otherButtonSingleBackground = 6;
        public static final int ActionSheet_otherButtonSpacing = 10;
        public static final int ActionSheet_otherButtonTextColor = 8;
        public static final int ActionSheet_otherButtonTopBackground = 3;
        public static final int[] AutoLayout_Layout = {
            0x7f010000, 0x7f010001
        };
        public static final int AutoLayout_Layout_layout_x = 0;
        public static final int AutoLayout_Layout_layout_y = 1;
        public static final int[] Segmented = {
            0x7f01000f, 0x7f010010, 0x7f010011, 0x7f010012
        };
        public static final int Segmented_sc_border_width = 1;
        public static final int Segmented_sc_checked_text_color = 3;
        public static final int Segmented_sc_corner_radius = 0;
        public static final int Segmented_sc_tint_color = 2;
    }
}
