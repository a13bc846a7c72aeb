package com.solviria.feature.valnetro.impl;

public final class R {
    private R() {}

    public static final class attr {
        public static final int activeColor = 2130903079;
        public static final int cornerRadius = 2130903688;
        public static final int currentStep = 2130903703;
        public static final int inactiveColor = 2130903961;
        public static final int langText = 2130904025;
        public static final int rb_countdown_bg_color = 2130904434;
        public static final int rb_inner_color = 2130904435;
        public static final int rb_inner_padding = 2130904436;
        public static final int rb_recording_corner_radius = 2130904437;
        public static final int rb_recording_square_size = 2130904438;
        public static final int rb_ring_color = 2130904439;
        public static final int rb_ring_width = 2130904440;
        public static final int rb_text_color = 2130904441;
        public static final int rb_text_size = 2130904442;
        public static final int showArrow = 2130904539;
        public static final int stepCount = 2130904677;
        public static final int stepGap = 2130904678;

        private attr() {}
    }

    public static final class color {
        public static final int clone_method_select__bg = 2131034180;
        public static final int clone_method_select__card_bg = 2131034181;
        public static final int clone_method_select__card_text_color = 2131034182;
        public static final int save_clone_voice__my_voice_edit_bg = 2131035412;
        public static final int save_clone_voice__my_voice_edit_hint_color = 2131035413;
        public static final int save_clone_voice__play_pause_btn_bg = 2131035414;
        public static final int save_clone_voice__play_pause_btn_icon = 2131035415;
        public static final int save_clone_voice__voice_avatar_item_stroke_color = 2131035416;
        public static final int save_clone_voice__voice_avatar_item_stroke_select_color = 2131035417;
        public static final int voice_clone_intro_page_card_bg = 2131035461;
        public static final int voice_clone_record__sample_lang_item_selected_bg = 2131035462;
        public static final int voice_clone_record__sample_lang_text_color = 2131035463;
        public static final int voice_clone_record_record_btn_rb_countdown_bg_color = 2131035464;
        public static final int voice_clone_record_record_btn_rb_inner_color = 2131035465;
        public static final int voice_clone_record_record_btn_rb_text_color = 2131035466;
        public static final int voice_clone_record_record_btn_ring_color = 2131035467;
        public static final int voice_clone_record_record_wave_bg = 2131035468;
        public static final int voice_clone_record_record_wave_progress_color = 2131035469;
        public static final int voice_clone_step_active_color = 2131035470;
        public static final int voice_clone_step_inactive_color = 2131035471;
        public static final int voice_sample_preview__play_region_bg = 2131035472;
        public static final int voice_sample_preview__wave_bg = 2131035473;
        public static final int voice_sample_preview__wave_progress_color = 2131035474;

        private color() {}
    }

    public static final class drawable {
        public static final int bg_27272a_to_transparent_ltr = 2131165318;
        public static final int bg_27272a_to_transparent_rtl = 2131165319;
        public static final int bg_black_to_transparent_ltr = 2131165321;
        public static final int bg_black_to_transparent_rtl = 2131165322;
        public static final int bg_f5f5fa_to_transparent_ltr = 2131165341;
        public static final int bg_f5f5fa_to_transparent_rtl = 2131165342;
        public static final int bg_white_to_transparent_ltr = 2131165414;
        public static final int bg_white_to_transparent_rtl = 2131165415;
        public static final int ic_clone_method_select_dialog_close = 2131165593;
        public static final int ic_clone_select_dialog__clone_method_media_file = 2131165594;
        public static final int ic_clone_select_dialog__clone_method_record = 2131165595;
        public static final int ic_close_page = 2131165598;
        public static final int ic_find_a_quiet_spot = 2131165629;
        public static final int ic_lang_checked = 2131165670;
        public static final int ic_my_voices__add_voice = 2131165711;
        public static final int ic_my_voices_empty = 2131165712;
        public static final int ic_my_voices_more = 2131165713;
        public static final int ic_put_on_headphones = 2131165772;
        public static final int ic_relax_and_read = 2131165803;
        public static final int ic_voice_avatar_1 = 2131165871;
        public static final int ic_voice_avatar_2 = 2131165872;
        public static final int ic_voice_avatar_3 = 2131165873;
        public static final int ic_voice_avatar_4 = 2131165874;
        public static final int ic_voice_avatar_5 = 2131165875;
        public static final int ic_voice_avatar_6 = 2131165876;
        public static final int ic_voice_avatar_7 = 2131165877;
        public static final int ic_voice_avatar_add = 2131165878;
        public static final int ic_voice_avatar_delete = 2131165879;
        public static final int ic_voice_clone_failed_icon = 2131165881;
        public static final int ic_voice_clone_flow__close = 2131165882;
        public static final int ic_voice_clone_method_media_file = 2131165883;
        public static final int ic_voice_clone_method_record = 2131165884;
        public static final int ic_voice_clone_more_menu_delete = 2131165885;
        public static final int ic_voice_clone_more_menu_edit = 2131165886;
        public static final int ic_voice_clone_step_next = 2131165887;
        public static final int ic_voice_sample_lang_arrow_down = 2131165890;
        public static final int ic_voice_sample_preview__pause = 2131165891;
        public static final int ic_voice_sample_preview__play = 2131165892;
        public static final int ic_voice_sample_preview__record_file_icon = 2131165893;
        public static final int waveform_seek_bar_in_item_left_mask = 2131166156;
        public static final int waveform_seek_bar_in_item_right_mask = 2131166157;
        public static final int waveform_seek_bar_left_mask = 2131166158;
        public static final int waveform_seek_bar_right_mask = 2131166159;

        private drawable() {}
    }

    public static final class id {
        public static final int addVoicesCardView = 2131230820;
        public static final int addVoicesLayout = 2131230821;
        public static final int albumTv = 2131230828;
        public static final int animationView = 2131230841;
        public static final int arrowIv = 2131230846;
        public static final int avatarIv = 2131230864;
        public static final int avatarSiv = 2131230865;
        public static final int belowEditDivider = 2131230897;
        public static final int blankView = 2131230907;
        public static final int cameraTv = 2131230998;
        public static final int centerContainer = 2131231028;
        public static final int checkLaterCardView = 2131231037;
        public static final int checkLaterTv = 2131231038;
        public static final int choosePreferredVoiceTv = 2131231041;
        public static final int cloneAgainBtn = 2131231054;
        public static final int cloneVoiceBtn = 2131231055;
        public static final int cloningTipTv = 2131231057;
        public static final int closeLayout = 2131231060;
        public static final int closePageBtn = 2131231061;
        public static final int contentLayout = 2131231087;
        public static final int deleteBtn = 2131231138;
        public static final int deleteLayout = 2131231140;
        public static final int displayLangTv = 2131231162;
        public static final int draggableDownArrowLayout = 2131231183;
        public static final int editLayout = 2131231191;
        public static final int emptyLayout = 2131231201;
        public static final int fileNameTv = 2131231234;
        public static final int fragmentContainerView = 2131231269;
        public static final int gestureRootView = 2131231276;
        public static final int gotoSaveBtn = 2131231287;
        public static final int langRecyclerView = 2131231471;
        public static final int langRootLayout = 2131231472;
        public static final int langTv = 2131231473;
        public static final int linearLayout = 2131231522;
        public static final int loadingView = 2131231592;
        public static final int materialCardView = 2131231608;
        public static final int mediaFileMethodCardView = 2131231633;
        public static final int moreIv = 2131231668;
        public static final int myVoiceEt = 2131231702;
        public static final int myVoicesRecyclerView = 2131231703;
        public static final int nextStepBtn = 2131231719;
        public static final int panelCardView = 2131231794;
        public static final int playPauseIv = 2131231816;
        public static final int playPauseLayout = 2131231817;
        public static final int reRecordingBtn = 2131231860;
        public static final int recordBtn = 2131231877;
        public static final int recordMethodCardView = 2131231878;
        public static final int rightLayout = 2131231901;
        public static final int rootView = 2131231927;
        public static final int sampleTextContainer = 2131231950;
        public static final int sampleTextTv = 2131231951;
        public static final int saveVoiceBtn = 2131231953;
        public static final int selectLangTv = 2131232031;
        public static final int selectedIv = 2131232034;
        public static final int startRecordingBtn = 2131232099;
        public static final int stepProgressBar = 2131232108;
        public static final int titleBarLayout = 2131232195;
        public static final int titleTv = 2131232200;
        public static final int voiceAvatarRecyclerView = 2131232505;
        public static final int voiceDemoRecyclerView = 2131232506;
        public static final int waveformSeekBar = 2131232512;

        private id() {}
    }

    public static final class layout {
        public static final int activity_my_voices = 2131427371;
        public static final int activity_voice_clone_flow = 2131427383;
        public static final int dialog_clone_method_select = 2131427431;
        public static final int dialog_lang_select_sheet = 2131427438;
        public static final int dialog_pic_select_method = 2131427446;
        public static final int fragment_clone_failed = 2131427467;
        public static final int fragment_media_file_pick = 2131427475;
        public static final int fragment_media_file_preview = 2131427476;
        public static final int fragment_save_clone_voice = 2131427482;
        public static final int fragment_voice_clone_intro = 2131427488;
        public static final int fragment_voice_cloning = 2131427489;
        public static final int fragment_voice_sample_preview = 2131427490;
        public static final int fragment_voice_sample_record = 2131427491;
        public static final int item_my_voices = 2131427560;
        public static final int item_voice_avatar_add = 2131427580;
        public static final int item_voice_avatar_custom = 2131427581;
        public static final int item_voice_avatar_default_voice = 2131427582;
        public static final int item_voice_demo = 2131427586;
        public static final int item_voice_sample_record_lang = 2131427589;
        public static final int layout_sample_text_tv = 2131427604;
        public static final int view_my_voices_more_menu = 2131427737;
        public static final int view_voice_sample_lang_select = 2131427747;

        private layout() {}
    }

    public static final class raw {
        public static final int cloning = 2131755008;

        private raw() {}
    }

    public static final class styleable {
        public static final int LanguageSelectView_langText = 0;
        public static final int LanguageSelectView_showArrow = 1;
        public static final int RecordButton_rb_countdown_bg_color = 0;
        public static final int RecordButton_rb_inner_color = 1;
        public static final int RecordButton_rb_inner_padding = 2;
        public static final int RecordButton_rb_recording_corner_radius = 3;
        public static final int RecordButton_rb_recording_square_size = 4;
        public static final int RecordButton_rb_ring_color = 5;
        public static final int RecordButton_rb_ring_width = 6;
        public static final int RecordButton_rb_text_color = 7;
        public static final int RecordButton_rb_text_size = 8;
        public static final int StepProgressBar_activeColor = 0;
        public static final int StepProgressBar_cornerRadius = 1;
        public static final int StepProgressBar_currentStep = 2;
        public static final int StepProgressBar_inactiveColor = 3;
        public static final int StepProgressBar_stepCount = 4;
        public static final int StepProgressBar_stepGap = 5;
        public static final int[] LanguageSelectView = {attr.langText, attr.showArrow};
        public static final int[] RecordButton = {attr.rb_countdown_bg_color, attr.rb_inner_color, attr.rb_inner_padding, attr.rb_recording_corner_radius, attr.rb_recording_square_size, attr.rb_ring_color, attr.rb_ring_width, attr.rb_text_color, attr.rb_text_size};
        public static final int[] StepProgressBar = {attr.activeColor, attr.cornerRadius, attr.currentStep, attr.inactiveColor, attr.stepCount, attr.stepGap};

        private styleable() {}
    }
}
