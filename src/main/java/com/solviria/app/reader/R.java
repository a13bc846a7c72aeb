package com.solviria.app.reader;

public final class R {

    private R() {}

    public static final class anim {
        public static final int dot1_animation = 2130772036;

        public static final int dot2_animation = 2130772037;

        public static final int dot3_animation = 2130772038;

        public static final int rotate_forever = 2130772082;

        public static final int settings_fragment_collapse_out_to_bottom = 2130772083;

        public static final int settings_fragment_expand_in_from_bottom = 2130772084;

        public static final int settings_fragment_fade_in = 2130772085;

        public static final int settings_fragment_fade_out = 2130772086;

        public static final int settings_fragment_parent_fade_out = 2130772087;

        public static final int slide_down_fade_in = 2130772088;

        public static final int slide_in_left = 2130772089;

        public static final int slide_in_right = 2130772090;

        public static final int slide_out_left = 2130772091;

        public static final int slide_out_right = 2130772092;

        private anim() {}
    }

    public static final class attr {
        public static final int backgroundSliderMode = 2130903136;

        public static final int currentValue = 2130903704;

        public static final int end = 2130903784;

        public static final int endDisplayValue = 2130903786;

        public static final int endValue = 2130903795;

        public static final int indicatorColor = 2130903964;

        public static final int indicatorHeight = 2130903967;

        public static final int indicatorRadius = 2130903969;

        public static final int indicatorWidth = 2130903972;

        public static final int interval = 2130903975;

        public static final int leftText = 2130904115;

        public static final int leftTextColor = 2130904116;

        public static final int leftTextSize = 2130904117;

        public static final int maxDisplayedValues = 2130904246;

        public static final int primaryInterval = 2130904412;

        public static final int primaryScaleHeight = 2130904413;

        public static final int primaryScaleRadius = 2130904414;

        public static final int primaryScaleWidth = 2130904415;

        public static final int progressColor = 2130904421;

        public static final int progressWidth = 2130904422;

        public static final int rightText = 2130904459;

        public static final int rightTextColor = 2130904460;

        public static final int rightTextSize = 2130904461;

        public static final int scaleBackground = 2130904486;

        public static final int scaleColor = 2130904487;

        public static final int scalePaddingHorizontal = 2130904489;

        public static final int scaleRulerHeight = 2130904490;

        public static final int secondInterval = 2130904499;

        public static final int secondScaleHeight = 2130904500;

        public static final int secondScaleRadius = 2130904501;

        public static final int secondScaleWidth = 2130904502;

        public static final int seekBarBackground = 2130904505;

        public static final int start = 2130904652;

        public static final int startDisplayValue = 2130904655;

        public static final int startValue = 2130904663;

        public static final int textMargin = 2130904796;

        public static final int thumbColor = 2130904808;

        public static final int thumbDrawable = 2130904809;

        public static final int thumbRadius = 2130904816;

        public static final int thumbTextColor = 2130904819;

        public static final int thumbTextSize = 2130904821;

        public static final int trackColor = 2130904867;

        public static final int trackHeight = 2130904874;

        public static final int unit = 2130904906;

        public static final int valueDecimalPlaces = 2130904912;

        public static final int valueMarginTop = 2130904913;

        public static final int valueTextColor = 2130904914;

        public static final int valueTextSize = 2130904915;

        public static final int vibrateEnabled = 2130904919;

        private attr() {}
    }

    public static final class color {
        public static final int color_indicator = 2131034199;

        public static final int color_reader_bg_recent_voice = 2131034200;

        public static final int color_reader_catalogue_cancel_bg = 2131034201;

        public static final int color_reader_catalogue_item = 2131034202;

        public static final int color_reader_catalogue_page_num = 2131034203;

        public static final int color_reader_catalogue_text_sel = 2131034204;

        public static final int color_reader_dark_mode_btn = 2131034205;

        public static final int color_reader_dark_mode_btn_nor = 2131034206;

        public static final int color_reader_indicator_bg = 2131034207;

        public static final int color_reader_indicator_text = 2131034208;

        public static final int color_reader_page_turning_nor = 2131034209;

        public static final int color_reader_text_2 = 2131034210;

        public static final int color_reader_text_3 = 2131034211;

        public static final int color_reader_trail_listening = 2131034212;

        public static final int color_reader_tts_default = 2131034213;

        public static final int color_reader_tts_default_sel = 2131034214;

        public static final int color_scale_color = 2131034215;

        public static final int color_setting_btn_bg = 2131034216;

        public static final int color_setting_btn_stroke = 2131034217;

        public static final int reader_add_note_bg_color = 2131035159;

        public static final int reader_add_note_edit_text_bg_color = 2131035160;

        public static final int reader_add_note_quote_bg_color = 2131035161;

        public static final int reader_add_note_quote_icon_color = 2131035162;

        public static final int reader_add_note_quote_line_color = 2131035163;

        public static final int reader_add_note_quote_page_text_color = 2131035164;

        public static final int reader_add_note_quote_text_color = 2131035165;

        public static final int reader_add_note_quote_title_text_color = 2131035166;

        public static final int reader_add_note_text_color = 2131035167;

        public static final int reader_add_note_text_hint_color = 2131035168;

        public static final int reader_ai_conversation_cursor = 2131035169;

        public static final int reader_ai_conversation_dialog_bg = 2131035170;

        public static final int reader_bottom_tts_action_bg = 2131035171;

        public static final int reader_bottom_tts_action_border_color = 2131035172;

        public static final int reader_bottom_tts_action_divider_color = 2131035173;

        public static final int reader_bottom_tts_action_text_color = 2131035174;

        public static final int reader_btn_day_night_dark = 2131035175;

        public static final int reader_btn_day_night_light = 2131035176;

        public static final int reader_color_ai_generate_text_color = 2131035177;

        public static final int reader_color_ai_layout_progress_bg = 2131035178;

        public static final int reader_color_ai_layout_progress_txt = 2131035179;

        public static final int reader_color_ai_send_bg = 2131035180;

        public static final int reader_color_ai_send_center = 2131035181;

        public static final int reader_color_ai_send_reference_bar = 2131035182;

        public static final int reader_color_ai_send_reference_text = 2131035183;

        public static final int reader_color_ai_send_start = 2131035184;

        public static final int reader_color_background_slider_stroke = 2131035185;

        public static final int reader_color_bg_black = 2131035186;

        public static final int reader_color_bg_blue = 2131035187;

        public static final int reader_color_bg_green = 2131035188;

        public static final int reader_color_bg_white = 2131035189;

        public static final int reader_color_bg_yellow = 2131035190;

        public static final int reader_color_btn_black = 2131035191;

        public static final int reader_color_btn_blue = 2131035192;

        public static final int reader_color_btn_display_progress = 2131035193;

        public static final int reader_color_btn_green = 2131035194;

        public static final int reader_color_btn_yellow = 2131035195;

        public static final int reader_color_catalogue_title_bg = 2131035196;

        public static final int reader_color_check_box_tint = 2131035197;

        public static final int reader_color_conversation_quote_line = 2131035198;

        public static final int reader_color_conversation_quote_text = 2131035199;

        public static final int reader_color_conversation_receive_color = 2131035200;

        public static final int reader_color_conversation_send_bg = 2131035201;

        public static final int reader_color_conversation_send_color = 2131035202;

        public static final int reader_color_conversation_send_hint = 2131035203;

        public static final int reader_color_custom_background_hue_blue = 2131035204;

        public static final int reader_color_custom_background_hue_green = 2131035205;

        public static final int reader_color_custom_background_hue_purple = 2131035206;

        public static final int reader_color_custom_background_hue_red = 2131035207;

        public static final int reader_color_custom_background_hue_yellow = 2131035208;

        public static final int reader_color_custom_background_image_add_bg = 2131035209;

        public static final int reader_color_custom_background_image_add_label = 2131035210;

        public static final int reader_color_dark_mode_btn = 2131035211;

        public static final int reader_color_dark_mode_btn_sel = 2131035212;

        public static final int reader_color_dialog_bg = 2131035213;

        public static final int reader_color_dialog_bg_2 = 2131035214;

        public static final int reader_color_dialog_btn = 2131035215;

        public static final int reader_color_dialog_btn_sel = 2131035216;

        public static final int reader_color_dialog_content_txt_color = 2131035217;

        public static final int reader_color_dialog_divider = 2131035218;

        public static final int reader_color_dialog_divider_2 = 2131035219;

        public static final int reader_color_dialog_drop = 2131035220;

        public static final int reader_color_dialog_negative_btn_bg = 2131035221;

        public static final int reader_color_dialog_positive_btn_bg = 2131035222;

        public static final int reader_color_dialog_txt_color = 2131035223;

        public static final int reader_color_download_progress_high = 2131035224;

        public static final int reader_color_download_progress_low = 2131035225;

        public static final int reader_color_download_progress_medium = 2131035226;

        public static final int reader_color_drag_close = 2131035227;

        public static final int reader_color_error_bar = 2131035228;

        public static final int reader_color_font_download_progress = 2131035229;

        public static final int reader_color_font_seek_background = 2131035230;

        public static final int reader_color_font_seek_progress = 2131035231;

        public static final int reader_color_font_seek_thumb = 2131035232;

        public static final int reader_color_font_size = 2131035233;

        public static final int reader_color_font_size_text = 2131035234;

        public static final int reader_color_font_slide_text = 2131035235;

        public static final int reader_color_font_slide_value = 2131035236;

        public static final int reader_color_generate_share_dialog_bg = 2131035237;

        public static final int reader_color_generate_share_dialog_desc_txt_color = 2131035238;

        public static final int reader_color_generate_share_dialog_title_txt_color = 2131035239;

        public static final int reader_color_generate_share_process_bg_color = 2131035240;

        public static final int reader_color_lock_screen_selected = 2131035241;

        public static final int reader_color_menu_countdown = 2131035242;

        public static final int reader_color_more_author_text = 2131035243;

        public static final int reader_color_more_badge_bg = 2131035244;

        public static final int reader_color_more_badge_text = 2131035245;

        public static final int reader_color_more_card_bg = 2131035246;

        public static final int reader_color_more_delete = 2131035247;

        public static final int reader_color_more_divider = 2131035248;

        public static final int reader_color_more_drag_bar = 2131035249;

        public static final int reader_color_more_sheet_bg = 2131035250;

        public static final int reader_color_page_shadow = 2131035251;

        public static final int reader_color_pdf_dialog_cancel = 2131035252;

        public static final int reader_color_play_text = 2131035253;

        public static final int reader_color_playback_duration_text_color = 2131035254;

        public static final int reader_color_prev_next_text_color = 2131035255;

        public static final int reader_color_primary = 2131035256;

        public static final int reader_color_primary_check_tint = 2131035257;

        public static final int reader_color_primary_check_tint_state = 2131035258;

        public static final int reader_color_primary_text_selected = 2131035259;

        public static final int reader_color_progress = 2131035260;

        public static final int reader_color_rag_analyzing_text_color = 2131035261;

        public static final int reader_color_rag_answer_text_color = 2131035262;

        public static final int reader_color_rag_msg_text_color = 2131035263;

        public static final int reader_color_reader_bg = 2131035264;

        public static final int reader_color_reader_text = 2131035265;

        public static final int reader_color_reader_text_night = 2131035266;

        public static final int reader_color_receive_msg_btn_bg = 2131035267;

        public static final int reader_color_receive_msg_text_color = 2131035268;

        public static final int reader_color_retry_rag_text_color = 2131035269;

        public static final int reader_color_search_cancel = 2131035270;

        public static final int reader_color_search_cursor_bg = 2131035271;

        public static final int reader_color_search_highlight = 2131035272;

        public static final int reader_color_search_history_bg = 2131035273;

        public static final int reader_color_search_menu = 2131035274;

        public static final int reader_color_search_no_result = 2131035275;

        public static final int reader_color_search_result = 2131035276;

        public static final int reader_color_search_result_bg = 2131035277;

        public static final int reader_color_search_result_disable = 2131035278;

        public static final int reader_color_seek_background = 2131035279;

        public static final int reader_color_seek_progress = 2131035280;

        public static final int reader_color_setting_item_nor = 2131035281;

        public static final int reader_color_setting_item_sel = 2131035282;

        public static final int reader_color_stop_text = 2131035283;

        public static final int reader_color_switch_track_false = 2131035284;

        public static final int reader_color_switch_track_true = 2131035285;

        public static final int reader_color_text_1 = 2131035286;

        public static final int reader_color_text_2 = 2131035287;

        public static final int reader_color_text_3 = 2131035288;

        public static final int reader_color_text_blue = 2131035289;

        public static final int reader_color_text_green = 2131035290;

        public static final int reader_color_text_light_nor = 2131035291;

        public static final int reader_color_text_scroll_nor = 2131035292;

        public static final int reader_color_text_scroll_sel = 2131035293;

        public static final int reader_color_text_yellow = 2131035294;

        public static final int reader_color_timer_close_label = 2131035295;

        public static final int reader_color_timer_countdown = 2131035296;

        public static final int reader_color_timer_toast_text = 2131035297;

        public static final int reader_color_timer_unit_normal = 2131035298;

        public static final int reader_color_timer_unit_sel = 2131035299;

        public static final int reader_color_toast_chapter = 2131035300;

        public static final int reader_color_toast_progression = 2131035301;

        public static final int reader_color_track = 2131035302;

        public static final int reader_color_tts_background = 2131035303;

        public static final int reader_color_tts_error_other_edit_hint_text_color = 2131035304;

        public static final int reader_color_tts_foreground = 2131035305;

        public static final int reader_color_tv_speed = 2131035306;

        public static final int reader_color_upload_state_failed_bg = 2131035307;

        public static final int reader_color_upload_state_failed_text_color = 2131035308;

        public static final int reader_color_upload_state_success_bg = 2131035309;

        public static final int reader_color_upload_state_success_text_color = 2131035310;

        public static final int reader_color_upload_state_uploading_bg = 2131035311;

        public static final int reader_color_upload_state_uploading_text_color = 2131035312;

        public static final int reader_color_view_bg = 2131035313;

        public static final int reader_color_view_text = 2131035314;

        public static final int reader_color_voice_selected = 2131035315;

        public static final int reader_header_footer_text_color = 2131035340;

        public static final int reader_header_footer_text_color_blue = 2131035341;

        public static final int reader_header_footer_text_color_dark = 2131035342;

        public static final int reader_header_footer_text_color_green = 2131035343;

        public static final int reader_header_footer_text_color_yellow = 2131035344;

        public static final int reader_icon_selection_menu_text_color = 2131035345;

        public static final int reader_multi_role_config_audition_loading_indicator = 2131035346;

        public static final int reader_multi_role_config_audition_loading_track = 2131035347;

        public static final int reader_multi_role_config_card_bg = 2131035348;

        public static final int reader_multi_role_config_divider = 2131035349;

        public static final int reader_multi_role_config_save_bg = 2131035350;

        public static final int reader_multi_role_config_voice_pill_bg = 2131035351;

        public static final int reader_multi_role_config_voice_text = 2131035352;

        public static final int reader_multi_role_parse_page_bg = 2131035353;

        public static final int reader_multi_role_parse_progress_track = 2131035354;

        public static final int reader_multi_role_parse_progress_value = 2131035355;

        public static final int reader_multi_role_parse_text_primary = 2131035356;

        public static final int reader_multi_role_parse_text_secondary = 2131035357;

        public static final int reader_note_card_bg_color = 2131035358;

        public static final int reader_note_color = 2131035359;

        public static final int reader_note_list_bottom_action_delete = 2131035360;

        public static final int reader_note_list_bottom_action_text = 2131035361;

        public static final int reader_note_list_bottom_bar_bg = 2131035362;

        public static final int reader_note_list_card_bg = 2131035363;

        public static final int reader_note_list_indicator = 2131035364;

        public static final int reader_note_list_menu_bg = 2131035365;

        public static final int reader_note_list_menu_divider = 2131035366;

        public static final int reader_note_list_page_bg = 2131035367;

        public static final int reader_note_list_quote_line = 2131035368;

        public static final int reader_note_list_search_bg = 2131035369;

        public static final int reader_note_list_selection_border = 2131035370;

        public static final int reader_note_list_text_hint = 2131035371;

        public static final int reader_note_list_text_primary = 2131035372;

        public static final int reader_note_list_text_secondary = 2131035373;

        public static final int reader_note_list_text_tertiary = 2131035374;

        public static final int reader_rag_btn_bg = 2131035375;

        public static final int reader_rag_btn_open_bg = 2131035376;

        public static final int reader_rag_btn_open_stroke_color = 2131035377;

        public static final int reader_rag_btn_open_text_color = 2131035378;

        public static final int reader_rag_btn_stroke_color = 2131035379;

        public static final int reader_rag_btn_text_color = 2131035380;

        public static final int reader_selection_background_color = 2131035381;

        public static final int reader_selection_menu_divider_color = 2131035382;

        public static final int reader_selection_menu_pop_bg = 2131035383;

        public static final int reader_selection_menu_text_color = 2131035384;

        public static final int reader_setting_item_stroke_color = 2131035385;

        public static final int reader_text_color_dialog_btn_sel = 2131035386;

        public static final int reader_text_color_dialog_label = 2131035387;

        public static final int reader_tts_error_commit_item_selected_bg = 2131035388;

        public static final int reader_tts_error_other_edit_bg = 2131035389;

        public static final int reader_underline_color = 2131035390;

        public static final int reader_voice_multi_role_dialogue_beta_bg = 2131035391;

        public static final int reader_white_stroke_color = 2131035392;

        private color() {}
    }

    public static final class dimen {
        public static final int dimen_dialog_margin_bottom = 2131099883;

        public static final int note_list_bottom_action_height = 2131100925;

        public static final int note_list_bottom_action_icon_size = 2131100926;

        public static final int note_list_bottom_action_item_width = 2131100927;

        public static final int note_list_bottom_action_margin_bottom = 2131100928;

        public static final int note_list_bottom_action_radius = 2131100929;

        public static final int note_list_cancel_width = 2131100930;

        public static final int note_list_card_min_height = 2131100931;

        public static final int note_list_card_padding_bottom = 2131100932;

        public static final int note_list_card_padding_horizontal = 2131100933;

        public static final int note_list_card_padding_top = 2131100934;

        public static final int note_list_card_radius = 2131100935;

        public static final int note_list_chapter_padding_bottom = 2131100936;

        public static final int note_list_chapter_padding_top = 2131100937;

        public static final int note_list_content_bottom_margin = 2131100938;

        public static final int note_list_content_top_margin = 2131100939;

        public static final int note_list_horizontal_padding = 2131100940;

        public static final int note_list_item_bottom_margin = 2131100941;

        public static final int note_list_more_touch_size = 2131100942;

        public static final int note_list_nav_icon_inner_size = 2131100943;

        public static final int note_list_nav_icon_size = 2131100944;

        public static final int note_list_note_margin_top = 2131100945;

        public static final int note_list_quote_line_width = 2131100946;

        public static final int note_list_quote_margin_top = 2131100947;

        public static final int note_list_quote_text_margin_start = 2131100948;

        public static final int note_list_search_height = 2131100949;

        public static final int note_list_search_icon_size = 2131100950;

        public static final int note_list_search_icon_start_margin = 2131100951;

        public static final int note_list_search_radius = 2131100952;

        public static final int note_list_search_text_start_margin = 2131100953;

        public static final int note_list_search_top_margin = 2131100954;

        public static final int note_list_selection_check_size = 2131100955;

        public static final int note_list_selection_recycler_bottom_padding = 2131100956;

        public static final int note_list_tab_container_height = 2131100957;

        public static final int note_list_tab_count_margin_start = 2131100958;

        public static final int note_list_tab_gap = 2131100959;

        public static final int note_list_tab_indicator_height = 2131100960;

        public static final int note_list_tab_indicator_width = 2131100961;

        public static final int note_list_tab_top_margin = 2131100962;

        public static final int note_list_top_bar_height = 2131100963;

        public static final int note_list_top_bar_top_margin = 2131100964;

        public static final int note_list_top_more_menu_horizontal_padding = 2131100965;

        public static final int note_list_top_more_menu_icon_size = 2131100966;

        public static final int note_list_top_more_menu_item_height = 2131100967;

        public static final int note_list_top_more_menu_radius = 2131100968;

        public static final int note_list_top_more_menu_text_margin_start = 2131100969;

        public static final int note_list_top_more_menu_width = 2131100970;

        public static final int note_list_underline_quote_margin_top = 2131100971;

        public static final int page_footer_height_pdf = 2131100987;

        public static final int page_footer_height_text = 2131100988;

        public static final int selection_menu_arrow_half_width_height = 2131101026;

        public static final int selection_menu_arrow_margin_selection = 2131101027;

        public static final int selection_menu_arrow_width_height = 2131101028;

        public static final int selection_menu_bubble_height = 2131101029;

        public static final int selection_menu_bubble_margin_left_right = 2131101030;

        public static final int selection_menu_icon_width = 2131101031;

        public static final int selection_menu_item_divider_width = 2131101032;

        public static final int selection_menu_item_padding_start_end = 2131101033;

        public static final int selection_menu_left_right_arrow_width = 2131101034;

        private dimen() {}
    }

    public static final class drawable {
        public static final int ai_conversation_cursor = 2131165309;

        public static final int al = 2131165310;

        public static final int au = 2131165311;

        public static final int bd = 2131165316;

        public static final int bg = 2131165317;

        public static final int bg_catalogue_dialog_cancel = 2131165324;

        public static final int bg_catalogue_fast_scroll_thumb = 2131165325;

        public static final int bg_catalogue_item = 2131165326;

        public static final int bg_conversation_receive = 2131165330;

        public static final int bg_conversation_send = 2131165331;

        public static final int bg_dark_mode = 2131165332;

        public static final int bg_dark_mode_sel = 2131165333;

        public static final int bg_dialog_filter_btn = 2131165335;

        public static final int bg_dialog_filter_btn_sel = 2131165336;

        public static final int bg_dialog_note_export_btn = 2131165337;

        public static final int bg_download_font_size = 2131165338;

        public static final int bg_edittext_normal = 2131165340;

        public static final int bg_font_import_option_icon = 2131165343;

        public static final int bg_import_or_color_font = 2131165346;

        public static final int bg_indicator = 2131165347;

        public static final int bg_jump_back_toast = 2131165348;

        public static final int bg_menu_item_selected = 2131165349;

        public static final int bg_multi_role_parsing_progress = 2131165350;

        public static final int bg_multi_role_save_button = 2131165351;

        public static final int bg_multi_role_voice_pill = 2131165352;

        public static final int bg_normal_dialog = 2131165353;

        public static final int bg_note_delete_confirm_dialog = 2131165354;

        public static final int bg_note_export_generating_blur = 2131165355;

        public static final int bg_note_export_generating_close = 2131165356;

        public static final int bg_note_export_handle = 2131165357;

        public static final int bg_note_export_success_file_info_blur = 2131165358;

        public static final int bg_note_export_success_txt_badge = 2131165359;

        public static final int bg_note_list_card = 2131165360;

        public static final int bg_note_list_search = 2131165361;

        public static final int bg_note_list_tab_indicator = 2131165362;

        public static final int bg_progression_back_button = 2131165363;

        public static final int bg_progression_back_button_day = 2131165364;

        public static final int bg_progression_back_button_night = 2131165365;

        public static final int bg_progression_toast = 2131165366;

        public static final int bg_reader_bookmark_delete_action = 2131165367;

        public static final int bg_reader_custom_background_badge = 2131165368;

        public static final int bg_reader_custom_background_upload = 2131165369;

        public static final int bg_reader_dialog = 2131165370;

        public static final int bg_reader_dialog_2 = 2131165371;

        public static final int bg_reader_dialog_drag_close = 2131165372;

        public static final int bg_reader_more_card = 2131165373;

        public static final int bg_reader_more_drag_bar = 2131165374;

        public static final int bg_reader_more_note_badge = 2131165375;

        public static final int bg_reader_more_sheet = 2131165376;

        public static final int bg_reader_progression_toast = 2131165377;

        public static final int bg_reader_progression_toast_day = 2131165378;

        public static final int bg_reader_progression_toast_night = 2131165379;

        public static final int bg_receive_msg_btn = 2131165384;

        public static final int bg_recent_voice = 2131165385;

        public static final int bg_selection_menu_popup = 2131165390;

        public static final int bg_text_cursor = 2131165394;

        public static final int bg_thumb_text = 2131165396;

        public static final int bg_tts_speed_default = 2131165397;

        public static final int bg_tts_speed_default_sel = 2131165398;

        public static final int bg_turning_mode_nor = 2131165399;

        public static final int bg_turning_mode_sel = 2131165400;

        public static final int bg_voice_multi_role_dialogue_avatar_selected = 2131165401;

        public static final int bg_voice_multi_role_dialogue_beta = 2131165402;

        public static final int bg_voice_multi_role_dialogue_card = 2131165403;

        public static final int bg_voice_multi_role_dialogue_start = 2131165404;

        public static final int bn = 2131165416;

        public static final int br = 2131165418;

        public static final int btn_pdf_convert_check = 2131165423;

        public static final int btn_remind_check_day = 2131165428;

        public static final int btn_remind_check_night = 2131165429;

        public static final int ca = 2131165430;

        public static final int cn = 2131165432;

        public static final int color_131316_corner_19 = 2131165433;

        public static final int color_131316_corner_8 = 2131165434;

        public static final int color_131316_round = 2131165435;

        public static final int color_1a8731ff_corner10 = 2131165436;

        public static final int color_3f3f46_round = 2131165437;

        public static final int color_f5f5fa_corner10 = 2131165438;

        public static final int color_f5f5fa_corner_19 = 2131165439;

        public static final int color_f5f5fa_round = 2131165440;

        public static final int color_primary_33_corner_10 = 2131165441;

        public static final int color_white_radius_12 = 2131165444;

        public static final int color_white_radius_29 = 2131165445;

        public static final int color_white_top_right_16 = 2131165446;

        public static final int cover = 2131165481;

        public static final int custom_switch_thumb = 2131165482;

        public static final int custom_switch_track = 2131165483;

        public static final int cz = 2131165484;

        public static final int de = 2131165485;

        public static final int default_cover_1 = 2131165486;

        public static final int default_cover_2 = 2131165487;

        public static final int default_cover_3 = 2131165488;

        public static final int default_cover_4 = 2131165489;

        public static final int default_cover_5 = 2131165490;

        public static final int default_cover_6 = 2131165491;

        public static final int default_cover_7 = 2131165492;

        public static final int dk = 2131165502;

        public static final int drawable_send_enable = 2131165504;

        public static final int drawable_tv_speed = 2131165505;

        public static final int ee = 2131165506;

        public static final int eg = 2131165507;

        public static final int es = 2131165508;

        public static final int et = 2131165509;

        public static final int fi = 2131165510;

        public static final int font_download_progress = 2131165511;

        public static final int fr = 2131165512;

        public static final int gb = 2131165513;

        public static final int gr = 2131165516;

        public static final int hk = 2131165517;

        public static final int hr = 2131165518;

        public static final int hu = 2131165519;

        public static final int ic_ai_conversation = 2131165522;

        public static final int ic_ai_layout = 2131165523;

        public static final int ic_around = 2131165527;

        public static final int ic_around_sel = 2131165528;

        public static final int ic_arrow_right = 2131165530;

        public static final int ic_ask_ai = 2131165532;

        public static final int ic_back_to_reading_position = 2131165536;

        public static final int ic_book_cover_blue = 2131165539;

        public static final int ic_book_foreground_mask = 2131165549;

        public static final int ic_book_upload_failed = 2131165556;

        public static final int ic_book_upload_success = 2131165557;

        public static final int ic_book_uploading = 2131165558;

        public static final int ic_bookmark_delete_action = 2131165559;

        public static final int ic_cancel_highlight = 2131165571;

        public static final int ic_catalogue_bookmark_tab_selected = 2131165572;

        public static final int ic_catalogue_bookmark_tab_unselected = 2131165573;

        public static final int ic_catalogue_expand_close = 2131165574;

        public static final int ic_catalogue_expand_close_select = 2131165575;

        public static final int ic_catalogue_in_dialog = 2131165576;

        public static final int ic_catalogue_tab_selected = 2131165577;

        public static final int ic_catalogue_tab_unselected = 2131165578;

        public static final int ic_category = 2131165579;

        public static final int ic_chapter_post = 2131165582;

        public static final int ic_checked = 2131165583;

        public static final int ic_checked_false = 2131165584;

        public static final int ic_checked_false_day = 2131165585;

        public static final int ic_checked_false_night = 2131165586;

        public static final int ic_checked_true = 2131165587;

        public static final int ic_checked_true_day = 2131165588;

        public static final int ic_checked_true_night = 2131165589;

        public static final int ic_click_tip_guanyu = 2131165591;

        public static final int ic_clone_voice_guide = 2131165596;

        public static final int ic_conversation_stop = 2131165601;

        public static final int ic_convert_2_epub = 2131165602;

        public static final int ic_convert_2_pdf = 2131165603;

        public static final int ic_converting = 2131165604;

        public static final int ic_copy = 2131165605;

        public static final int ic_copy_note = 2131165607;

        public static final int ic_correction = 2131165608;

        public static final int ic_dark_mode = 2131165611;

        public static final int ic_deep_read_analyzing = 2131165613;

        public static final int ic_deep_read_answer = 2131165614;

        public static final int ic_deep_read_close = 2131165615;

        public static final int ic_deep_read_open = 2131165616;

        public static final int ic_delete_note = 2131165619;

        public static final int ic_dialog_close = 2131165620;

        public static final int ic_edit_note = 2131165623;

        public static final int ic_edit_note_quote_book = 2131165624;

        public static final int ic_empty_catalogue = 2131165626;

        public static final int ic_error = 2131165627;

        public static final int ic_error_close = 2131165628;

        public static final int ic_font_action_arrow_right = 2131165630;

        public static final int ic_font_action_import = 2131165631;

        public static final int ic_font_color_auto_preview = 2131165632;

        public static final int ic_font_download = 2131165633;

        public static final int ic_font_import_local_custom = 2131165634;

        public static final int ic_font_import_web_custom = 2131165635;

        public static final int ic_go_back = 2131165636;

        public static final int ic_highlight = 2131165641;

        public static final int ic_jump_back_toast = 2131165666;

        public static final int ic_jump_chapter = 2131165667;

        public static final int ic_launcher_background = 2131165671;

        public static final int ic_light_mode = 2131165682;

        public static final int ic_line_spacing_1 = 2131165683;

        public static final int ic_line_spacing_2 = 2131165684;

        public static final int ic_line_spacing_3 = 2131165685;

        public static final int ic_line_spacing_4 = 2131165686;

        public static final int ic_line_spacing_arrow_right = 2131165687;

        public static final int ic_menu_at_night = 2131165693;

        public static final int ic_menu_catalogue = 2131165694;

        public static final int ic_menu_search = 2131165695;

        public static final int ic_menu_setting = 2131165696;

        public static final int ic_more = 2131165697;

        public static final int ic_multi_role_audition_playing_1 = 2131165702;

        public static final int ic_multi_role_audition_playing_2 = 2131165703;

        public static final int ic_multi_role_audition_playing_3 = 2131165704;

        public static final int ic_multi_role_female = 2131165705;

        public static final int ic_multi_role_male = 2131165706;

        public static final int ic_multi_role_plan_more_menu_edit = 2131165707;

        public static final int ic_multi_role_voice_chevron = 2131165708;

        public static final int ic_not_check = 2131165715;

        public static final int ic_not_check_no_night = 2131165716;

        public static final int ic_note = 2131165717;

        public static final int ic_note_close = 2131165718;

        public static final int ic_note_export_generating_close = 2131165719;

        public static final int ic_note_export_success = 2131165720;

        public static final int ic_note_export_success_save = 2131165721;

        public static final int ic_note_export_success_share = 2131165722;

        public static final int ic_note_export_txt = 2131165723;

        public static final int ic_note_generating_txt = 2131165724;

        public static final int ic_note_list = 2131165725;

        public static final int ic_note_list_back = 2131165726;

        public static final int ic_note_list_item_more = 2131165727;

        public static final int ic_note_list_more = 2131165728;

        public static final int ic_note_list_search = 2131165729;

        public static final int ic_note_list_selection_cancel_all = 2131165730;

        public static final int ic_note_list_selection_export = 2131165731;

        public static final int ic_note_list_selection_select_all = 2131165732;

        public static final int ic_note_list_top_menu_export = 2131165733;

        public static final int ic_note_list_top_menu_select = 2131165734;

        public static final int ic_note_slide_close = 2131165735;

        public static final int ic_notes = 2131165736;

        public static final int ic_orig_layout = 2131165745;

        public static final int ic_overlay = 2131165747;

        public static final int ic_pause = 2131165750;

        public static final int ic_pdf_convert = 2131165751;

        public static final int ic_pdf_tip = 2131165752;

        public static final int ic_play_here = 2131165756;

        public static final int ic_play_stop_disable = 2131165757;

        public static final int ic_play_this = 2131165758;

        public static final int ic_playing = 2131165759;

        public static final int ic_pull_down = 2131165771;

        public static final int ic_reader_background_add = 2131165773;

        public static final int ic_reader_bg_color_diy = 2131165774;

        public static final int ic_reader_bg_image_alpha_slide = 2131165775;

        public static final int ic_reader_bg_image_btn_black_one = 2131165776;

        public static final int ic_reader_bg_image_btn_black_two = 2131165777;

        public static final int ic_reader_bg_image_btn_blue_one = 2131165778;

        public static final int ic_reader_bg_image_btn_blue_two = 2131165779;

        public static final int ic_reader_bg_image_btn_green_one = 2131165780;

        public static final int ic_reader_bg_image_btn_green_two = 2131165781;

        public static final int ic_reader_bg_image_btn_white_one = 2131165782;

        public static final int ic_reader_bg_image_btn_white_two = 2131165783;

        public static final int ic_reader_bg_image_btn_yellow_one = 2131165784;

        public static final int ic_reader_bg_image_btn_yellow_two = 2131165785;

        public static final int ic_reader_bg_image_diy = 2131165786;

        public static final int ic_reader_bookmark_corner = 2131165787;

        public static final int ic_reader_bookmark_pull_arrow = 2131165788;

        public static final int ic_reader_bookmark_side = 2131165789;

        public static final int ic_reader_more_bookmark_add = 2131165790;

        public static final int ic_reader_more_bookmark_delete = 2131165791;

        public static final int ic_reader_more_delete = 2131165792;

        public static final int ic_reader_more_menu_emotion_enhancement = 2131165793;

        public static final int ic_reader_more_note = 2131165794;

        public static final int ic_reader_more_rename = 2131165795;

        public static final int ic_reader_more_search = 2131165796;

        public static final int ic_reader_more_share = 2131165797;

        public static final int ic_reader_more_timer = 2131165798;

        public static final int ic_reading_mode_listen = 2131165799;

        public static final int ic_reading_mode_read = 2131165800;

        public static final int ic_reset = 2131165806;

        public static final int ic_reset_spacing = 2131165807;

        public static final int ic_retry = 2131165809;

        public static final int ic_scroll = 2131165814;

        public static final int ic_scroll_sel = 2131165815;

        public static final int ic_search_back = 2131165816;

        public static final int ic_search_clean = 2131165819;

        public static final int ic_search_continue = 2131165820;

        public static final int ic_search_history_clean = 2131165822;

        public static final int ic_search_in_catalogue = 2131165823;

        public static final int ic_search_next = 2131165825;

        public static final int ic_search_next_disable = 2131165826;

        public static final int ic_search_previous = 2131165827;

        public static final int ic_search_previous_disable = 2131165828;

        public static final int ic_search_stay = 2131165829;

        public static final int ic_select_reader_setting = 2131165835;

        public static final int ic_selection_menu_arrow_right = 2131165836;

        public static final int ic_selection_menu_popup_arrow_down = 2131165837;

        public static final int ic_selection_menu_popup_arrow_up = 2131165838;

        public static final int ic_send_disable = 2131165839;

        public static final int ic_send_enable = 2131165840;

        public static final int ic_setting = 2131165841;

        public static final int ic_share = 2131165842;

        public static final int ic_simulate = 2131165845;

        public static final int ic_stat_media_service = 2131165850;

        public static final int ic_stop_top_menu = 2131165852;

        public static final int ic_stop_top_menu_dark = 2131165853;

        public static final int ic_timer = 2131165855;

        public static final int ic_timer_bubble = 2131165856;

        public static final int ic_timer_off = 2131165857;

        public static final int ic_translate_selected = 2131165860;

        public static final int ic_translate_unselected = 2131165861;

        public static final int ic_tts_loading = 2131165862;

        public static final int ic_tts_next = 2131165863;

        public static final int ic_tts_previous = 2131165864;

        public static final int ic_type_decrease = 2131165865;

        public static final int ic_type_increase = 2131165866;

        public static final int ic_underline = 2131165868;

        public static final int ic_voice_checked = 2131165880;

        public static final int ic_voice_disable = 2131165888;

        public static final int ic_voice_multi_role_dialogue = 2131165889;

        public static final int ic_voice_select__add_clone_voice = 2131165894;

        public static final int ic_voice_select_item__my_voices_more = 2131165895;

        public static final int icon_copy = 2131165907;

        public static final int icon_dislike = 2131165908;

        public static final int icon_dislike_enable = 2131165909;

        public static final int icon_like = 2131165910;

        public static final int icon_like_enable = 2131165911;

        public static final int id = 2131165912;

        public static final int ie = 2131165913;

        public static final int il = 2131165914;

        public static final int img_ai_conversation_empty = 2131165918;

        public static final int img_slide_close = 2131165919;

        public static final int img_voice_multi_role_smart_avatar = 2131165921;

        public static final int in = 2131165922;

        public static final int ir = 2131165924;

        public static final int it = 2131165925;

        public static final int jp = 2131165926;

        public static final int ke = 2131165927;

        public static final int kr = 2131165928;

        public static final int latam = 2131165929;

        public static final int lt = 2131165930;

        public static final int lv = 2131165931;

        public static final int mn = 2131166029;

        public static final int my = 2131166067;

        public static final int no = 2131166069;

        public static final int ph = 2131166085;

        public static final int pk = 2131166086;

        public static final int pl = 2131166087;

        public static final int pt = 2131166089;

        public static final int reader_drawable_back = 2131166091;

        public static final int reader_drawable_play_bg = 2131166092;

        public static final int reader_drawable_stop_bg = 2131166093;

        public static final int reader_font_seek_progress = 2131166094;

        public static final int reader_font_seekbar_thumb = 2131166095;

        public static final int reader_generating_share_progress = 2131166096;

        public static final int reader_generating_share_progress_day = 2131166097;

        public static final int reader_generating_share_progress_night = 2131166098;

        public static final int reader_page_seek_progress = 2131166099;

        public static final int reader_page_seek_thumb = 2131166100;

        public static final int reader_play_stop_button_play = 2131166101;

        public static final int reader_play_stop_button_play_dark = 2131166102;

        public static final int reader_play_stop_button_stop = 2131166103;

        public static final int reader_play_stop_button_stop_dark = 2131166104;

        public static final int reader_spacing_setting_progress = 2131166105;

        public static final int reader_stop = 2131166106;

        public static final int repfr = 2131166110;

        public static final int ro = 2131166114;

        public static final int rs = 2131166115;

        public static final int ru = 2131166116;

        public static final int sa = 2131166117;

        public static final int se = 2131166118;

        public static final int shape_dot_loading = 2131166120;

        public static final int si = 2131166121;

        public static final int sk = 2131166122;

        public static final int stroke_ai_conversation_send_layout = 2131166123;

        public static final int stroke_send_msg_unfocus = 2131166124;

        public static final int th = 2131166126;

        public static final int tr = 2131166129;

        public static final int tw = 2131166130;

        public static final int tz = 2131166131;

        public static final int ua = 2131166132;

        public static final int us = 2131166152;

        public static final int vn = 2131166154;

        public static final int voice_multi_role_dialogue_progress = 2131166155;

        public static final int za = 2131166160;

        private drawable() {}
    }

    public static final class id {
        public static final int aboveTtsBottomMenuContainer = 2131230740;

        public static final int above_expressive_divider = 2131230741;

        public static final int actionContainer = 2131230792;

        public static final int activity_container = 2131230815;

        public static final int addCloneVoiceLayout = 2131230817;

        public static final int addRoleVoiceLayout = 2131230818;

        public static final int ai_layout_loading_bar = 2131230827;

        public static final int animationView = 2131230841;

        public static final int animation_view = 2131230842;

        public static final int arrow_down_iv = 2131230847;

        public static final int arrow_left_iv = 2131230848;

        public static final int arrow_right_iv = 2131230849;

        public static final int arrow_up_iv = 2131230850;

        public static final int avatarVA = 2131230866;

        public static final int backIv = 2131230868;

        public static final int backgroundLayout = 2131230870;

        public static final int background_color = 2131230871;

        public static final int background_content_scroll = 2131230872;

        public static final int background_custom = 2131230873;

        public static final int background_image_one = 2131230874;

        public static final int background_image_two = 2131230875;

        public static final int background_picker_bottom_barrier = 2131230876;

        public static final int barRoot = 2131230887;

        public static final int bar_reference = 2131230888;

        public static final int belowMenuNotesLine = 2131230900;

        public static final int belowMenuSearchLine = 2131230902;

        public static final int belowMenuTimerLine = 2131230904;

        public static final int blankView = 2131230907;

        public static final int blur = 2131230910;

        public static final int blurView = 2131230911;

        public static final int bookUploadBar = 2131230919;

        public static final int book_cover_2 = 2131230921;

        public static final int book_cover_iv = 2131230922;

        public static final int bookmarkCardView = 2131230924;

        public static final int bookmarkContentContainer = 2131230925;

        public static final int bookmarkPullContainer = 2131230926;

        public static final int bookmarkPullForeground = 2131230927;

        public static final int bookmarkPullHintGroup = 2131230928;

        public static final int bookmarkPullIconHost = 2131230929;

        public static final int bookmarkPullTextHost = 2131230930;

        public static final int bookmarkTabCardView = 2131230931;

        public static final int bookmarkTabView = 2131230932;

        public static final int bookmark_list = 2131230933;

        public static final int bookmark_list_container = 2131230934;

        public static final int bottomActionCardView = 2131230936;

        public static final int bottomContainer = 2131230938;

        public static final int btnCancel = 2131230951;

        public static final int btnConfirm = 2131230954;

        public static final int btnConfirmVoice = 2131230955;

        public static final int btnDelete = 2131230957;

        public static final int btnRetry = 2131230961;

        public static final int btnSaveFile = 2131230963;

        public static final int btnShare = 2131230966;

        public static final int btn_apply_background = 2131230968;

        public static final int btn_apply_color = 2131230969;

        public static final int btn_basic = 2131230970;

        public static final int btn_cancel = 2131230971;

        public static final int btn_cancel_vote = 2131230972;

        public static final int btn_copy = 2131230973;

        public static final int btn_current_chapter = 2131230974;

        public static final int btn_delete = 2131230975;

        public static final int btn_full_book = 2131230976;

        public static final int btn_hidden = 2131230978;

        public static final int btn_install_voice = 2131230979;

        public static final int btn_language = 2131230980;

        public static final int btn_multi_role_dialogue_start = 2131230981;

        public static final int btn_page_number = 2131230982;

        public static final int btn_percentage = 2131230983;

        public static final int btn_pro = 2131230984;

        public static final int btn_retry = 2131230985;

        public static final int btn_save = 2131230986;

        public static final int btn_save_color = 2131230987;

        public static final int btn_share = 2131230988;

        public static final int btn_vote = 2131230990;

        public static final int bubbleContentLayout = 2131230991;

        public static final int buttonLayout = 2131230993;

        public static final int cancelNoteTv = 2131230999;

        public static final int cancelTv = 2131231000;

        public static final int cardConfigName = 2131231004;

        public static final int cardMainActions = 2131231005;

        public static final int cardManage = 2131231006;

        public static final int cardRoleGroup = 2131231007;

        public static final int cardTimer = 2131231008;

        public static final int cardVoice = 2131231009;

        public static final int card_background_image = 2131231010;

        public static final int card_preview = 2131231011;

        public static final int card_progress_preview = 2131231012;

        public static final int card_send = 2131231013;

        public static final int card_upload = 2131231014;

        public static final int catalogueTabCardView = 2131231016;

        public static final int catalogueTabView = 2131231017;

        public static final int catalogue_fast_scroll_thumb = 2131231018;

        public static final int catalogue_fast_scroll_track = 2131231019;

        public static final int catalogue_list = 2131231020;

        public static final int catalogue_list_container = 2131231021;

        public static final int cbDontRemind = 2131231024;

        public static final int cb_skip = 2131231025;

        public static final int chapterTv = 2131231036;

        public static final int cl_content = 2131231046;

        public static final int cl_menu = 2131231047;

        public static final int cloneVoiceCountTv = 2131231056;

        public static final int closeIv = 2131231059;

        public static final int closeLayout = 2131231060;

        public static final int colorLayout = 2131231066;

        public static final int color_black = 2131231067;

        public static final int color_blue = 2131231068;

        public static final int color_content_container = 2131231069;

        public static final int color_content_scroll = 2131231070;

        public static final int color_control_container = 2131231071;

        public static final int color_control_content = 2131231072;

        public static final int color_custom = 2131231073;

        public static final int color_green = 2131231074;

        public static final int color_white = 2131231075;

        public static final int color_yellow = 2131231076;

        public static final int contentLayout = 2131231087;

        public static final int contentLayoutWithoutBlurView = 2131231088;

        public static final int contentRoot = 2131231090;

        public static final int contentTv = 2131231091;

        public static final int content_root = 2131231093;

        public static final int conversationRecyclerView = 2131231100;

        public static final int copyTextLayout = 2131231103;

        public static final int countdown_toast = 2131231105;

        public static final int coverContainerCardView = 2131231108;

        public static final int coverIv = 2131231109;

        public static final int currentDurationTv = 2131231116;

        public static final int defaultCoverTv = 2131231136;

        public static final int deleteBtn = 2131231138;

        public static final int deleteIv = 2131231139;

        public static final int deleteLayout = 2131231140;

        public static final int dialogCardView = 2131231151;

        public static final int divider = 2131231163;

        public static final int dividerBookmark = 2131231164;

        public static final int dividerSearch = 2131231165;

        public static final int divider_page_operation = 2131231166;

        public static final int divider_typesetting = 2131231167;

        public static final int dot1 = 2131231168;

        public static final int dot2 = 2131231169;

        public static final int dot3 = 2131231170;

        public static final int dragHandleView = 2131231177;

        public static final int draggableDownArrowLayout = 2131231183;

        public static final int editIv = 2131231190;

        public static final int editLayout = 2131231191;

        public static final int emotion_enhancement_switch = 2131231200;

        public static final int emptyView = 2131231203;

        public static final int error_bar_layout = 2131231214;

        public static final int etConfigName = 2131231217;

        public static final int etOtherInput = 2131231219;

        public static final int et_send_msg = 2131231221;

        public static final int et_username = 2131231222;

        public static final int exportLayout = 2131231226;

        public static final int exportTxtLayout = 2131231227;

        public static final int fileCardView = 2131231231;

        public static final int fileInfoLayout = 2131231232;

        public static final int flAudition = 2131231250;

        public static final int flVoiceSelector = 2131231251;

        public static final int fl_action_leading = 2131231252;

        public static final int fl_font_color_preview = 2131231254;

        public static final int fl_multi_role_dialogue_avatar = 2131231255;

        public static final int fl_multi_role_dialogue_more = 2131231256;

        public static final int fl_play_pause = 2131231257;

        public static final int flyt_cancel = 2131231262;

        public static final int flyt_right = 2131231263;

        public static final int fontSliderView = 2131231265;

        public static final int footnote = 2131231266;

        public static final int fragment_container = 2131231270;

        public static final int fragment_content_container = 2131231272;

        public static final int gap = 2131231275;

        public static final int gestureRootView = 2131231276;

        public static final int goBackTv = 2131231280;

        public static final int gotoSaveBtn = 2131231287;

        public static final int hue_slider = 2131231314;

        public static final int ib_close = 2131231315;

        public static final int iconIv = 2131231317;

        public static final int id_app_cate_item = 2131231320;

        public static final int id_tv_cate_name = 2131231324;

        public static final int img_back = 2131231335;

        public static final int img_slide_close = 2131231336;

        public static final int include_search_operate_bar = 2131231351;

        public static final int inputBarLayout = 2131231359;

        public static final int ivAudition = 2131231369;

        public static final int ivBookCover = 2131231371;

        public static final int ivBookmarkCorner = 2131231372;

        public static final int ivBookmarkIcon = 2131231373;

        public static final int ivBookmarkPullArrow = 2131231374;

        public static final int ivBookmarkPullIndicator = 2131231375;

        public static final int ivBookmarkSide = 2131231376;

        public static final int ivCheckIcon = 2131231377;

        public static final int ivChecked = 2131231378;

        public static final int ivClickToShowTip = 2131231379;

        public static final int ivClose = 2131231380;

        public static final int ivCover = 2131231381;

        public static final int ivFile = 2131231384;

        public static final int ivLanguageArrow = 2131231387;

        public static final int ivMoreRoles = 2131231389;

        public static final int ivOtherCheckIcon = 2131231390;

        public static final int ivRoleGender = 2131231392;

        public static final int ivShare = 2131231395;

        public static final int ivSuccess = 2131231396;

        public static final int ivTimerArrow = 2131231397;

        public static final int ivVoiceAvatar = 2131231398;

        public static final int ivVoiceMore = 2131231399;

        public static final int iv_action_arrow = 2131231400;

        public static final int iv_action_icon = 2131231401;

        public static final int iv_add = 2131231402;

        public static final int iv_ai_conversation = 2131231403;

        public static final int iv_ai_layout_convert = 2131231404;

        public static final int iv_arrow_font = 2131231405;

        public static final int iv_arrow_gesture = 2131231406;

        public static final int iv_arrow_more = 2131231407;

        public static final int iv_back = 2131231408;

        public static final int iv_background_custom = 2131231409;

        public static final int iv_background_image = 2131231410;

        public static final int iv_background_image_one = 2131231411;

        public static final int iv_background_image_two = 2131231412;

        public static final int iv_category = 2131231414;

        public static final int iv_checked = 2131231415;

        public static final int iv_close = 2131231416;

        public static final int iv_color_auto_preview = 2131231417;

        public static final int iv_color_custom = 2131231418;

        public static final int iv_color_custom_selected = 2131231419;

        public static final int iv_convert = 2131231420;

        public static final int iv_country = 2131231421;

        public static final int iv_deep_read = 2131231423;

        public static final int iv_download_arrow = 2131231424;

        public static final int iv_expand_close = 2131231425;

        public static final int iv_font_color_auto_preview = 2131231426;

        public static final int iv_font_name = 2131231427;

        public static final int iv_footer_battery = 2131231428;

        public static final int iv_icon = 2131231429;

        public static final int iv_lock_screen_time_arrow = 2131231431;

        public static final int iv_more = 2131231434;

        public static final int iv_multi_role_dialogue = 2131231435;

        public static final int iv_multi_role_dialogue_checked = 2131231436;

        public static final int iv_multi_role_dialogue_more = 2131231437;

        public static final int iv_pdf_convert = 2131231438;

        public static final int iv_play_pause = 2131231439;

        public static final int iv_post = 2131231440;

        public static final int iv_pre = 2131231441;

        public static final int iv_preview = 2131231442;

        public static final int iv_preview_battery = 2131231443;

        public static final int iv_preview_drag = 2131231444;

        public static final int iv_reading_display_arrow = 2131231445;

        public static final int iv_reset = 2131231446;

        public static final int iv_search_continue = 2131231447;

        public static final int iv_search_next_result = 2131231448;

        public static final int iv_search_pre_progress = 2131231449;

        public static final int iv_search_pre_result = 2131231450;

        public static final int iv_search_stay_here = 2131231451;

        public static final int iv_selected = 2131231452;

        public static final int iv_send = 2131231453;

        public static final int iv_setting = 2131231454;

        public static final int iv_shadow = 2131231455;

        public static final int iv_stop = 2131231456;

        public static final int iv_tts_next = 2131231457;

        public static final int iv_tts_previous = 2131231458;

        public static final int jump_back_toast = 2131231463;

        public static final int langTv = 2131231473;

        public static final int layoutConfirmVoiceContainer = 2131231476;

        public static final int layoutContentRoot = 2131231477;

        public static final int layoutLanguage = 2131231478;

        public static final int layoutLanguageBack = 2131231479;

        public static final int layoutLanguagePage = 2131231480;

        public static final int layoutMoreRoles = 2131231481;

        public static final int layoutPageContainer = 2131231482;

        public static final int layoutPopupRoot = 2131231483;

        public static final int layoutRoleItem = 2131231484;

        public static final int layoutVoiceItem = 2131231485;

        public static final int layoutVoicePage = 2131231486;

        public static final int layoutVoicePill = 2131231487;

        public static final int layout_local_import = 2131231490;

        public static final int layout_web_import = 2131231493;

        public static final int leftDurationTv = 2131231496;

        public static final int leftTextView = 2131231497;

        public static final int lightness_slider = 2131231506;

        public static final int lineSpacing1 = 2131231510;

        public static final int lineSpacing1_icon = 2131231511;

        public static final int lineSpacing2 = 2131231512;

        public static final int lineSpacing2_icon = 2131231513;

        public static final int lineSpacing3 = 2131231514;

        public static final int lineSpacing3_icon = 2131231515;

        public static final int lineSpacing4 = 2131231516;

        public static final int lineSpacing4_icon = 2131231517;

        public static final int lineSpacing5 = 2131231518;

        public static final int lineSpacing5_icon = 2131231519;

        public static final int lineSpacingLayout = 2131231520;

        public static final int listContentContainer = 2131231523;

        public static final int llButtons = 2131231526;

        public static final int llOtherOption = 2131231531;

        public static final int ll_action_button = 2131231537;

        public static final int ll_action_item = 2131231538;

        public static final int ll_align_both_ends = 2131231539;

        public static final int ll_back = 2131231540;

        public static final int ll_content = 2131231541;

        public static final int ll_convert_container = 2131231542;

        public static final int ll_countdown_display = 2131231543;

        public static final int ll_default_value = 2131231546;

        public static final int ll_download_btn = 2131231547;

        public static final int ll_empty = 2131231548;

        public static final int ll_first_line_indent = 2131231549;

        public static final int ll_font_item = 2131231550;

        public static final int ll_font_set = 2131231551;

        public static final int ll_gesture_content = 2131231552;

        public static final int ll_gesture_root = 2131231553;

        public static final int ll_gesture_set = 2131231554;

        public static final int ll_letter = 2131231556;

        public static final int ll_lock_screen_time = 2131231559;

        public static final int ll_more_settings = 2131231560;

        public static final int ll_one_hand_mode = 2131231561;

        public static final int ll_progress_info_options = 2131231562;

        public static final int ll_progress_range_options = 2131231563;

        public static final int ll_reading_display = 2131231564;

        public static final int ll_reading_speed = 2131231565;

        public static final int ll_recent = 2131231566;

        public static final int ll_recommend = 2131231567;

        public static final int ll_seek_bar = 2131231569;

        public static final int ll_share_delete_skip = 2131231570;

        public static final int ll_show_chapter_title = 2131231571;

        public static final int ll_speed = 2131231573;

        public static final int ll_tap_page_turn = 2131231574;

        public static final int ll_text_container = 2131231575;

        public static final int ll_time_battery = 2131231576;

        public static final int ll_timer_10 = 2131231577;

        public static final int ll_timer_20 = 2131231578;

        public static final int ll_timer_30 = 2131231579;

        public static final int ll_timer_60 = 2131231580;

        public static final int ll_timer_90 = 2131231581;

        public static final int ll_timer_setting = 2131231582;

        public static final int ll_voice = 2131231583;

        public static final int ll_volume_key_page_turn = 2131231584;

        public static final int ll_word = 2131231585;

        public static final int loadingAudition = 2131231588;

        public static final int loadingDetailContent = 2131231589;

        public static final int loading_layout = 2131231593;

        public static final int maxContainer = 2131231631;

        public static final int menuExportAllLayout = 2131231636;

        public static final int menuSelectLayout = 2131231637;

        public static final int menu_bookmark = 2131231639;

        public static final int menu_container = 2131231640;

        public static final int menu_delete = 2131231642;

        public static final int menu_emotion_enhancement = 2131231643;

        public static final int menu_notes = 2131231649;

        public static final int menu_rename = 2131231650;

        public static final int menu_search_content = 2131231651;

        public static final int menu_share = 2131231653;

        public static final int menu_timer = 2131231654;

        public static final int moreIv = 2131231668;

        public static final int moreMenuRoot = 2131231669;

        public static final int moreTouchView = 2131231670;

        public static final int multi_role_dialogue_card = 2131231698;

        public static final int multi_role_dialogue_voice_item_content = 2131231699;

        public static final int multi_role_dialogue_voice_list = 2131231700;

        public static final int myVoicesRecyclerView = 2131231703;

        public static final int nextChapterTv = 2131231718;

        public static final int noNotesTv = 2131231726;

        public static final int noSearchResultTv = 2131231729;

        public static final int noteBelowDivider = 2131231734;

        public static final int noteCountTv = 2131231735;

        public static final int noteEt = 2131231736;

        public static final int noteIndicatorView = 2131231737;

        public static final int noteLayout = 2131231738;

        public static final int noteListDialogRootView = 2131231739;

        public static final int noteRecyclerView = 2131231740;

        public static final int noteScroll = 2131231741;

        public static final int noteTabLayout = 2131231742;

        public static final int noteTabTv = 2131231743;

        public static final int noteTv = 2131231744;

        public static final int nsvVoiceContent = 2131231749;

        public static final int nsv_more_settings = 2131231750;

        public static final int opacity = 2131231756;

        public static final int pageFooterLayout = 2131231780;

        public static final int pageFooterStatusLayout = 2131231781;

        public static final int pageHeaderLayout = 2131231782;

        public static final int pageRenderLayout = 2131231783;

        public static final int pageTurnLayout = 2131231784;

        public static final int page_turn_around = 2131231785;

        public static final int page_turn_around_icon = 2131231786;

        public static final int page_turn_cover = 2131231787;

        public static final int page_turn_cover_icon = 2131231788;

        public static final int page_turn_scroll = 2131231789;

        public static final int page_turn_scroll_icon = 2131231790;

        public static final int page_turn_simulation = 2131231791;

        public static final int page_turn_simulation_icon = 2131231792;

        public static final int page_turn_space = 2131231793;

        public static final int panelCardView = 2131231794;

        public static final int parseProgressContent = 2131231800;

        public static final int parsingContent = 2131231801;

        public static final int pbParseProgress = 2131231805;

        public static final int pb_multi_role_dialogue_loading = 2131231807;

        public static final int playHereTv = 2131231815;

        public static final int prevChapterTv = 2131231824;

        public static final int progressBar = 2131231826;

        public static final int progression_toast = 2131231831;

        public static final int quoteCardView = 2131231834;

        public static final int quoteChapterTv = 2131231835;

        public static final int quoteDividerView = 2131231836;

        public static final int quoteIconIv = 2131231837;

        public static final int quoteLayout = 2131231838;

        public static final int quoteLineView = 2131231839;

        public static final int quotePageTv = 2131231840;

        public static final int quoteScroll = 2131231841;

        public static final int quoteTv = 2131231842;

        public static final int ragLayout = 2131231855;

        public static final int readerPullContentHost = 2131231863;

        public static final int reader_top_menu = 2131231864;

        public static final int readingModeIv = 2131231867;

        public static final int recycler = 2131231881;

        public static final int recyclerView = 2131231882;

        public static final int recycler_recent = 2131231883;

        public static final int recycler_recommend = 2131231884;

        public static final int recycler_voices = 2131231885;

        public static final int retryBtn = 2131231894;

        public static final int retryRequiredContent = 2131231895;

        public static final int rightLayout = 2131231901;

        public static final int rightTextView = 2131231902;

        public static final int rl_content = 2131231907;

        public static final int rl_custom_layout = 2131231908;

        public static final int rl_reference = 2131231909;

        public static final int rlyt_expand_close = 2131231911;

        public static final int rlyt_left = 2131231912;

        public static final int rlyt_top = 2131231913;

        public static final int root = 2131231924;

        public static final int rootContainer = 2131231925;

        public static final int rootLayout = 2131231926;

        public static final int rootView = 2131231927;

        public static final int rvConfigContent = 2131231934;

        public static final int rvErrorOptions = 2131231935;

        public static final int rvLanguages = 2131231936;

        public static final int rvMyVoices = 2131231937;

        public static final int rvPublicVoices = 2131231938;

        public static final int rvRoleList = 2131231940;

        public static final int rv_lock_screen_time = 2131231944;

        public static final int rv_recent_colors = 2131231945;

        public static final int rv_recent_images = 2131231946;

        public static final int rv_sensitive_books = 2131231947;

        public static final int rv_share_books = 2131231948;

        public static final int sb_character_spacing = 2131231957;

        public static final int sb_line_spacing = 2131231959;

        public static final int sb_margin = 2131231960;

        public static final int sb_paragraph_spacing = 2131231961;

        public static final int sb_progress = 2131231962;

        public static final int sb_word_spacing = 2131231963;

        public static final int scale_rule_view = 2131231965;

        public static final int scroll_content = 2131231973;

        public static final int scroll_view = 2131231975;

        public static final int searchBookClean = 2131231977;

        public static final int searchBooksCardView = 2131231979;

        public static final int searchBooksEt = 2131231980;

        public static final int searchCancelSlide = 2131231982;

        public static final int searchChapterRootView = 2131231983;

        public static final int searchClean = 2131231984;

        public static final int searchContentBarRoot = 2131231985;

        public static final int searchContentCardView = 2131231986;

        public static final int searchEt = 2131231987;

        public static final int searchGestureRootView = 2131231989;

        public static final int searchHistoryBar = 2131231990;

        public static final int searchHistoryClean = 2131231991;

        public static final int searchHistoryRecyclerView = 2131231992;

        public static final int searchHistoryTitle = 2131231993;

        public static final int searchIv = 2131231994;

        public static final int searchLayout = 2131231995;

        public static final int searchRecyclerView = 2131232001;

        public static final int searchTabContainer = 2131232003;

        public static final int search_cancel = 2131232007;

        public static final int search_continue = 2131232009;

        public static final int search_count_toast = 2131232010;

        public static final int search_jump_bar = 2131232013;

        public static final int search_next_result = 2131232015;

        public static final int search_pre_progress = 2131232017;

        public static final int search_pre_result = 2131232018;

        public static final int search_stay_here = 2131232020;

        public static final int secondaryTv = 2131232023;

        public static final int seekBar = 2131232024;

        public static final int seek_blur = 2131232025;

        public static final int seek_opacity = 2131232026;

        public static final int seekbar = 2131232027;

        public static final int selectAllIv = 2131232028;

        public static final int selectAllLayout = 2131232029;

        public static final int selectAllTv = 2131232030;

        public static final int selectionIv = 2131232035;

        public static final int singleNoteDialogRootView = 2131232047;

        public static final int slideCloseIv = 2131232051;

        public static final int spaceView = 2131232071;

        public static final int str_gesture_one_hand_mode_des = 2131232111;

        public static final int submitNoteTv = 2131232117;

        public static final int swipeMenuView = 2131232122;

        public static final int switch_align_both_ends = 2131232124;

        public static final int switch_auto = 2131232125;

        public static final int switch_click_turn = 2131232126;

        public static final int switch_first_line_indent = 2131232127;

        public static final int switch_one_hand_mode = 2131232128;

        public static final int switch_show_chapter_title = 2131232129;

        public static final int switch_tap_page_turn = 2131232130;

        public static final int switch_time_battery = 2131232131;

        public static final int switch_volume_key_page_turn = 2131232132;

        public static final int tabContainer = 2131232135;

        public static final int thumbTextView = 2131232184;

        public static final int timeTv = 2131232186;

        public static final int timerIcon = 2131232188;

        public static final int timer_countdown = 2131232189;

        public static final int timer_icon = 2131232190;

        public static final int timer_switch = 2131232191;

        public static final int timer_text = 2131232192;

        public static final int titleTv = 2131232200;

        public static final int topChapterTv = 2131232206;

        public static final int topContainer = 2131232207;

        public static final int topMoreIv = 2131232209;

        public static final int ttsActionsRootView = 2131232226;

        public static final int ttsNavigatorLayout = 2131232237;

        public static final int tts_bottom_menu = 2131232239;

        public static final int tts_loading = 2131232240;

        public static final int tvBookAuthor = 2131232245;

        public static final int tvBookTitle = 2131232246;

        public static final int tvBookmarkCount = 2131232247;

        public static final int tvBookmarkPullHint = 2131232248;

        public static final int tvBookmarkTitle = 2131232249;

        public static final int tvConfigNameTitle = 2131232257;

        public static final int tvContent = 2131232258;

        public static final int tvDesc = 2131232263;

        public static final int tvEmptyTitle = 2131232268;

        public static final int tvFileDesc = 2131232269;

        public static final int tvFileName = 2131232271;

        public static final int tvFileType = 2131232272;

        public static final int tvGroupDesc = 2131232273;

        public static final int tvGroupTitle = 2131232274;

        public static final int tvLanguage = 2131232276;

        public static final int tvLanguageName = 2131232277;

        public static final int tvLanguagePageTitle = 2131232278;

        public static final int tvMoreRoles = 2131232281;

        public static final int tvMyVoicesLabel = 2131232282;

        public static final int tvNoteCount = 2131232283;

        public static final int tvNotice = 2131232284;

        public static final int tvOptionName = 2131232285;

        public static final int tvOtherOption = 2131232286;

        public static final int tvParseDesc = 2131232288;

        public static final int tvParseProgress = 2131232289;

        public static final int tvParseTitle = 2131232290;

        public static final int tvPublicVoicesLabel = 2131232291;

        public static final int tvResult = 2131232293;

        public static final int tvRetryRequiredDesc = 2131232294;

        public static final int tvRoleDesc = 2131232295;

        public static final int tvRoleName = 2131232296;

        public static final int tvSearchTitle = 2131232297;

        public static final int tvTimerCountdown = 2131232299;

        public static final int tvTimerTitle = 2131232300;

        public static final int tvTitle = 2131232301;

        public static final int tvVoiceMeta = 2131232307;

        public static final int tvVoiceName = 2131232308;

        public static final int tv_action_button = 2131232309;

        public static final int tv_action_title = 2131232310;

        public static final int tv_ai_layout_process_msg = 2131232311;

        public static final int tv_align_both_ends = 2131232312;

        public static final int tv_auto_label = 2131232313;

        public static final int tv_blur_label = 2131232314;

        public static final int tv_chapter_title = 2131232317;

        public static final int tv_character_spacing_label = 2131232318;

        public static final int tv_character_spacing_value = 2131232319;

        public static final int tv_click_turn = 2131232320;

        public static final int tv_click_turn_des = 2131232321;

        public static final int tv_color_label = 2131232322;

        public static final int tv_common_label = 2131232323;

        public static final int tv_convert = 2131232325;

        public static final int tv_countdown = 2131232326;

        public static final int tv_countdown_time = 2131232327;

        public static final int tv_custom_line_spacing = 2131232328;

        public static final int tv_deep_read = 2131232329;

        public static final int tv_desc = 2131232330;

        public static final int tv_downloading = 2131232332;

        public static final int tv_drag_hint = 2131232333;

        public static final int tv_file_size = 2131232334;

        public static final int tv_first_line_indent = 2131232335;

        public static final int tv_font = 2131232336;

        public static final int tv_font_name = 2131232337;

        public static final int tv_footer_time = 2131232338;

        public static final int tv_group_title = 2131232339;

        public static final int tv_label_background = 2131232344;

        public static final int tv_label_color = 2131232345;

        public static final int tv_label_font = 2131232346;

        public static final int tv_label_font_size = 2131232347;

        public static final int tv_label_gesture = 2131232348;

        public static final int tv_label_line_spacing = 2131232349;

        public static final int tv_label_page_turn = 2131232350;

        public static final int tv_label_speed = 2131232351;

        public static final int tv_lang = 2131232352;

        public static final int tv_language_and_sex = 2131232353;

        public static final int tv_lightness_label = 2131232354;

        public static final int tv_line_spacing_label = 2131232355;

        public static final int tv_line_spacing_value = 2131232356;

        public static final int tv_link_title = 2131232357;

        public static final int tv_lock_screen_time = 2131232358;

        public static final int tv_lock_screen_time_option = 2131232359;

        public static final int tv_lock_screen_time_value = 2131232360;

        public static final int tv_margin_label = 2131232361;

        public static final int tv_margin_value = 2131232362;

        public static final int tv_more_settings = 2131232364;

        public static final int tv_multi_role_dialogue_beta = 2131232365;

        public static final int tv_multi_role_dialogue_desc = 2131232366;

        public static final int tv_multi_role_dialogue_label = 2131232367;

        public static final int tv_multi_role_dialogue_loading = 2131232368;

        public static final int tv_multi_role_dialogue_plan_count = 2131232369;

        public static final int tv_multi_role_dialogue_title = 2131232370;

        public static final int tv_multi_role_dialogue_voice = 2131232371;

        public static final int tv_name = 2131232372;

        public static final int tv_one_hand_mode = 2131232374;

        public static final int tv_one_hand_mode_des = 2131232375;

        public static final int tv_one_hand_mode_desc = 2131232376;

        public static final int tv_opacity_label = 2131232377;

        public static final int tv_page_num = 2131232378;

        public static final int tv_page_operation_label = 2131232379;

        public static final int tv_page_turn_around = 2131232380;

        public static final int tv_page_turn_scroll = 2131232381;

        public static final int tv_paragraph_spacing_label = 2131232382;

        public static final int tv_paragraph_spacing_value = 2131232383;

        public static final int tv_position = 2131232385;

        public static final int tv_preview_chapter = 2131232386;

        public static final int tv_preview_percent = 2131232387;

        public static final int tv_preview_time = 2131232388;

        public static final int tv_progress_display_range = 2131232389;

        public static final int tv_progress_info_format = 2131232390;

        public static final int tv_reading_display = 2131232391;

        public static final int tv_reading_progress = 2131232392;

        public static final int tv_recent_label = 2131232393;

        public static final int tv_reference = 2131232394;

        public static final int tv_search_continue = 2131232395;

        public static final int tv_search_next_result = 2131232396;

        public static final int tv_search_pre_progress = 2131232397;

        public static final int tv_search_pre_result = 2131232398;

        public static final int tv_search_stay_here = 2131232399;

        public static final int tv_show_chapter_title = 2131232401;

        public static final int tv_speed = 2131232402;

        public static final int tv_speed_1_0 = 2131232403;

        public static final int tv_speed_1_2 = 2131232404;

        public static final int tv_speed_1_5 = 2131232405;

        public static final int tv_speed_2_0 = 2131232406;

        public static final int tv_speed_3_0 = 2131232407;

        public static final int tv_tap_page_turn = 2131232408;

        public static final int tv_tap_page_turn_desc = 2131232409;

        public static final int tv_then_close = 2131232410;

        public static final int tv_time_battery = 2131232411;

        public static final int tv_timer_10_num = 2131232412;

        public static final int tv_timer_10_unit = 2131232413;

        public static final int tv_timer_20_num = 2131232414;

        public static final int tv_timer_20_unit = 2131232415;

        public static final int tv_timer_30_num = 2131232416;

        public static final int tv_timer_30_unit = 2131232417;

        public static final int tv_timer_60_num = 2131232418;

        public static final int tv_timer_60_unit = 2131232419;

        public static final int tv_timer_90_num = 2131232420;

        public static final int tv_timer_90_unit = 2131232421;

        public static final int tv_timer_label = 2131232422;

        public static final int tv_tips = 2131232423;

        public static final int tv_title = 2131232424;

        public static final int tv_typesetting_label = 2131232425;

        public static final int tv_upload_subtitle = 2131232427;

        public static final int tv_upload_title = 2131232428;

        public static final int tv_volume_key_page_turn = 2131232430;

        public static final int tv_word_spacing_label = 2131232431;

        public static final int tv_word_spacing_value = 2131232432;

        public static final int underlineCountTv = 2131232439;

        public static final int underlineIndicatorView = 2131232440;

        public static final int underlineTabLayout = 2131232441;

        public static final int underlineTabTv = 2131232442;

        public static final int updateTimeTv = 2131232447;

        public static final int uploadFailedIv = 2131232449;

        public static final int uploadFailedTv = 2131232450;

        public static final int uploadStateFailed = 2131232451;

        public static final int uploadStateSuccess = 2131232452;

        public static final int uploadStateUploading = 2131232453;

        public static final int uploadSuccessIv = 2131232454;

        public static final int uploadSuccessTv = 2131232455;

        public static final int uploadingIv = 2131232456;

        public static final int uploadingTv = 2131232457;

        public static final int vaAvatar = 2131232466;

        public static final int va_multi_role_dialogue_avatar = 2131232467;

        public static final int viewDivider = 2131232473;

        public static final int viewDragHandle = 2131232474;

        public static final int viewFooterFillPadding = 2131232475;

        public static final int viewFooterStatusFillPadding = 2131232476;

        public static final int viewRoleDivider = 2131232481;

        public static final int view_background_image_one_tint = 2131232484;

        public static final int view_background_image_two_tint = 2131232485;

        public static final int view_color_preview = 2131232487;

        public static final int view_font_color_preview = 2131232488;

        public static final int view_multi_role_dialogue_divider = 2131232489;

        public static final int view_preview_bar_first = 2131232492;

        public static final int view_preview_bar_second = 2131232493;

        public static final int view_preview_tint = 2131232494;

        private id() {}
    }

    public static final class layout {
        public static final int activity_multi_role_dialogue_config = 2131427369;

        public static final int activity_reader = 2131427375;

        public static final int base_reader_fragment = 2131427389;

        public static final int catalogue_dialog = 2131427392;

        public static final int catalogue_item = 2131427393;

        public static final int countdown_toast = 2131427408;

        public static final int custom_more_menu_popup = 2131427410;

        public static final int dialog_click_notice = 2131427430;

        public static final int dialog_edit_note = 2131427432;

        public static final int dialog_edit_username = 2131427433;

        public static final int dialog_font_import_options = 2131427434;

        public static final int dialog_generate_share = 2131427435;

        public static final int dialog_note_delete_confirm = 2131427440;

        public static final int dialog_note_export = 2131427441;

        public static final int dialog_note_export_generating = 2131427442;

        public static final int dialog_note_export_success = 2131427443;

        public static final int dialog_note_list = 2131427444;

        public static final int dialog_pdf_convert_confirm = 2131427445;

        public static final int dialog_reader_more_menu = 2131427447;

        public static final int dialog_search_content = 2131427452;

        public static final int dialog_settings_epub = 2131427454;

        public static final int dialog_settings_pdf = 2131427455;

        public static final int dialog_share_delete_confirm = 2131427456;

        public static final int dialog_share_sensitive_check = 2131427457;

        public static final int dialog_single_note = 2131427459;

        public static final int font_slider_view = 2131427462;

        public static final int fragment_custom_background_color = 2131427468;

        public static final int fragment_custom_background_image = 2131427469;

        public static final int fragment_font_color = 2131427470;

        public static final int fragment_font_selection = 2131427471;

        public static final int fragment_gesture_selection = 2131427472;

        public static final int fragment_reader_display_setting = 2131427479;

        public static final int fragment_reader_lock_screen_setting = 2131427480;

        public static final int fragment_reader_more_settings = 2131427481;

        public static final int fragment_settings_main = 2131427484;

        public static final int fragment_spacing_setting = 2131427485;

        public static final int header_recent_voice = 2131427492;

        public static final int include_search_operate_bar = 2131427503;

        public static final int item_custom_background_image = 2131427517;

        public static final int item_dialog_bookmark_card = 2131427519;

        public static final int item_dialog_bookmark_section = 2131427520;

        public static final int item_dialog_note_chapter = 2131427521;

        public static final int item_dialog_note_list = 2131427522;

        public static final int item_dialog_underline_list = 2131427523;

        public static final int item_error_option = 2131427524;

        public static final int item_font_action = 2131427525;

        public static final int item_font_group_header = 2131427526;

        public static final int item_font_selection = 2131427527;

        public static final int item_lang = 2131427551;

        public static final int item_lang_sel = 2131427552;

        public static final int item_lang_sticky = 2131427553;

        public static final int item_multi_role_config_name = 2131427554;

        public static final int item_multi_role_config_role = 2131427555;

        public static final int item_multi_role_config_voice_group = 2131427556;

        public static final int item_multi_role_language = 2131427557;

        public static final int item_multi_role_voice_selector_my = 2131427558;

        public static final int item_multi_role_voice_selector_public = 2131427559;

        public static final int item_note_list_menu = 2131427561;

        public static final int item_popup_selection_menu = 2131427562;

        public static final int item_popup_selection_menu_with_icon = 2131427563;

        public static final int item_reader_lock_screen_time = 2131427564;

        public static final int item_search_content_chapter = 2131427567;

        public static final int item_search_content_result = 2131427568;

        public static final int item_search_history = 2131427569;

        public static final int item_share_book = 2131427573;

        public static final int item_voice = 2131427579;

        public static final int item_voice_data_clone_voice = 2131427583;

        public static final int item_voice_data_recent = 2131427584;

        public static final int item_voice_data_recommend = 2131427585;

        public static final int item_voice_multi_role_dialogue = 2131427587;

        public static final int item_voice_multi_role_dialogue_voice = 2131427588;

        public static final int item_voice_select__clone_voice = 2131427590;

        public static final int item_voice_select__clone_voice_guide = 2131427591;

        public static final int jump_back_toast = 2131427593;

        public static final int language_select_activity = 2131427594;

        public static final int layout_dialog_ai_conversation = 2131427596;

        public static final int layout_dialog_error_commit = 2131427597;

        public static final int layout_item_rag_msg = 2131427598;

        public static final int layout_item_receive_msg = 2131427599;

        public static final int layout_item_send_msg = 2131427600;

        public static final int layout_tts_navigator = 2131427607;

        public static final int popup_footnote = 2131427684;

        public static final int popup_multi_role_voice_selector = 2131427685;

        public static final int popup_note_list_more_menu = 2131427686;

        public static final int popup_note_list_top_more_menu = 2131427687;

        public static final int popup_selection_menu = 2131427688;

        public static final int progression_toast = 2131427689;

        public static final int reader_book_upload_bar = 2131427690;

        public static final int reader_book_upload_state_failed = 2131427691;

        public static final int reader_book_upload_state_success = 2131427692;

        public static final int reader_book_upload_state_uploading = 2131427693;

        public static final int reader_top_menu = 2131427694;

        public static final int setting_timer = 2131427708;

        public static final int setting_tts_speed = 2131427709;

        public static final int tts_bottom_menu = 2131427714;

        public static final int view_multi_role_plan_more_menu = 2131427736;

        public static final int voice_select_dialog = 2131427748;

        private layout() {}
    }

    public static final class menu {
        public static final int reader_more_menu = 2131558400;

        private menu() {}
    }

    public static final class raw {
        public static final int loading_local_file = 2131755011;

        public static final int multi_role_diy_day = 2131755013;

        public static final int multi_role_diy_night = 2131755014;

        public static final int playing_day = 2131755015;

        private raw() {}
    }

    public static final class style {
        public static final int BottomDialogAnimation = 2131886390;

        public static final int CustomSwitchStyle = 2131886431;

        public static final int ReaderActivityTheme = 2131886477;

        public static final int SelectionMenuPopupFadeAnimation = 2131886499;

        private style() {}
    }

    public static final class styleable {
        public static final int CustomBackgroundSliderView_backgroundSliderMode = 0;

        public static final int FontSliderView_currentValue = 0;

        public static final int FontSliderView_endValue = 1;

        public static final int FontSliderView_interval = 2;

        public static final int FontSliderView_leftText = 3;

        public static final int FontSliderView_leftTextColor = 4;

        public static final int FontSliderView_leftTextSize = 5;

        public static final int FontSliderView_progressColor = 6;

        public static final int FontSliderView_rightText = 7;

        public static final int FontSliderView_rightTextColor = 8;

        public static final int FontSliderView_rightTextSize = 9;

        public static final int FontSliderView_seekBarBackground = 10;

        public static final int FontSliderView_startValue = 11;

        public static final int FontSliderView_textMargin = 12;

        public static final int FontSliderView_thumbColor = 13;

        public static final int FontSliderView_thumbDrawable = 14;

        public static final int FontSliderView_thumbRadius = 15;

        public static final int FontSliderView_thumbTextColor = 16;

        public static final int FontSliderView_thumbTextSize = 17;

        public static final int FontSliderView_trackColor = 18;

        public static final int FontSliderView_trackHeight = 19;

        public static final int FontSliderView_vibrateEnabled = 20;

        public static final int ScaleRuleView_end = 0;

        public static final int ScaleRuleView_endDisplayValue = 1;

        public static final int ScaleRuleView_indicatorColor = 2;

        public static final int ScaleRuleView_indicatorHeight = 3;

        public static final int ScaleRuleView_indicatorRadius = 4;

        public static final int ScaleRuleView_indicatorWidth = 5;

        public static final int ScaleRuleView_maxDisplayedValues = 6;

        public static final int ScaleRuleView_primaryInterval = 7;

        public static final int ScaleRuleView_primaryScaleHeight = 8;

        public static final int ScaleRuleView_primaryScaleRadius = 9;

        public static final int ScaleRuleView_primaryScaleWidth = 10;

        public static final int ScaleRuleView_scaleBackground = 11;

        public static final int ScaleRuleView_scaleColor = 12;

        public static final int ScaleRuleView_scalePaddingHorizontal = 13;

        public static final int ScaleRuleView_scaleRulerHeight = 14;

        public static final int ScaleRuleView_secondInterval = 15;

        public static final int ScaleRuleView_secondScaleHeight = 16;

        public static final int ScaleRuleView_secondScaleRadius = 17;

        public static final int ScaleRuleView_secondScaleWidth = 18;

        public static final int ScaleRuleView_start = 19;

        public static final int ScaleRuleView_startDisplayValue = 20;

        public static final int ScaleRuleView_unit = 21;

        public static final int ScaleRuleView_valueDecimalPlaces = 22;

        public static final int ScaleRuleView_valueMarginTop = 23;

        public static final int ScaleRuleView_valueTextColor = 24;

        public static final int ScaleRuleView_valueTextSize = 25;

        public static final int VoiceAvatar_progressWidth = 0;

        public static final int[] CustomBackgroundSliderView = new int[] {
            R.attr.backgroundSliderMode,
        };

        public static final int[] FontSliderView = new int[] {
            R.attr.currentValue,
            R.attr.endValue,
            R.attr.interval,
            R.attr.leftText,
            R.attr.leftTextColor,
            R.attr.leftTextSize,
            R.attr.progressColor,
            R.attr.rightText,
            R.attr.rightTextColor,
            R.attr.rightTextSize,
            R.attr.seekBarBackground,
            R.attr.startValue,
            R.attr.textMargin,
            R.attr.thumbColor,
            R.attr.thumbDrawable,
            R.attr.thumbRadius,
            R.attr.thumbTextColor,
            R.attr.thumbTextSize,
            R.attr.trackColor,
            R.attr.trackHeight,
            R.attr.vibrateEnabled,
        };

        public static final int[] ScaleRuleView = new int[] {
            R.attr.end,
            R.attr.endDisplayValue,
            R.attr.indicatorColor,
            R.attr.indicatorHeight,
            R.attr.indicatorRadius,
            R.attr.indicatorWidth,
            R.attr.maxDisplayedValues,
            R.attr.primaryInterval,
            R.attr.primaryScaleHeight,
            R.attr.primaryScaleRadius,
            R.attr.primaryScaleWidth,
            R.attr.scaleBackground,
            R.attr.scaleColor,
            R.attr.scalePaddingHorizontal,
            R.attr.scaleRulerHeight,
            R.attr.secondInterval,
            R.attr.secondScaleHeight,
            R.attr.secondScaleRadius,
            R.attr.secondScaleWidth,
            R.attr.start,
            R.attr.startDisplayValue,
            R.attr.unit,
            R.attr.valueDecimalPlaces,
            R.attr.valueMarginTop,
            R.attr.valueTextColor,
            R.attr.valueTextSize,
        };

        public static final int[] VoiceAvatar = new int[] {
            R.attr.progressWidth,
        };

        private styleable() {}
    }
}
