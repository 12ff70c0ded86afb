package com.ixnotec.bc;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int nnf_dir_icon_color = 2130903430;
        public static int nnf_list_item_divider = 2130903431;
        public static int nnf_save_icon_color = 2130903432;
        public static int nnf_separator_color = 2130903433;
        public static int nnf_toolbarTheme = 2130903434;
    }

    public static final class bool {
        private bool() {}

        public static int pref_default_ask_4_gps = 2130968579;
        public static int pref_default_location_use = 2130968580;
    }

    public static final class color {
        private color() {}

        public static int actionbar_color_end = 2131034139;
        public static int actionbar_color_end_overlay = 2131034140;
        public static int actionbar_color_start = 2131034141;
        public static int actionbar_color_start_overlay = 2131034142;
        public static int actionbar_divider_color = 2131034143;
        public static int actionbar_enroll_button_colors = 2131034144;
        public static int actionbar_primary_color = 2131034145;
        public static int actionbar_title_color = 2131034146;
        public static int alertDialog_accentColor = 2131034147;
        public static int alertDialog_primaryColor = 2131034148;
        public static int attachment_indicator_color = 2131034151;
        public static int capturesignature_field_descriptor_background = 2131034164;
        public static int capturesignature_field_descriptor_text = 2131034165;
        public static int capturesignature_mode_indicator_bgcolor = 2131034166;
        public static int cdv_splashscreen_background = 2131034171;
        public static int colorAccent = 2131034172;
        public static int colorPrimary = 2131034173;
        public static int colorPrimaryDark = 2131034174;
        public static int color_pick_default_hue = 2131034175;
        public static int color_picker_highlight_color = 2131034176;
        public static int color_picker_preview_border_color = 2131034177;
        public static int color_picker_text_color = 2131034178;
        public static int color_picker_wheel_background = 2131034179;
        public static int drawpanel_bg = 2131034208;
        public static int enroll_background_color = 2131034209;
        public static int esaw_default_toolbar_bg = 2131034212;
        public static int esaw_default_toolbar_fg = 2131034213;
        public static int file_explorer_selected_color = 2131034214;
        public static int file_explorer_unselected_color = 2131034215;
        public static int finish_button_border = 2131034216;
        public static int finish_button_unselected = 2131034217;
        public static int finish_reject_button_disabled = 2131034218;
        public static int finish_reject_button_disabled_border = 2131034219;
        public static int folder_workstep_count_color = 2131034220;
        public static int formfield_disabled_bg_color = 2131034223;
        public static int formfield_listbox_disabled_highlight_color = 2131034224;
        public static int formfield_listbox_highlight_color = 2131034225;
        public static int formfield_non_required_border_color = 2131034226;
        public static int formfield_required_border_color = 2131034227;
        public static int formfield_selected_bg_color = 2131034228;
        public static int formfield_unselected_bg_color = 2131034229;
        public static int headerbar_bg = 2131034230;
        public static int headerbar_fg = 2131034231;
        public static int help_separate = 2131034232;
        public static int inapp_purchase_group_background = 2131034235;
        public static int inapp_purchase_item_buy_button_available_color = 2131034236;
        public static int inapp_purchase_item_buy_button_unavailable_color = 2131034237;
        public static int inapp_purchase_item_description_color = 2131034238;
        public static int inapp_purchase_item_title_color = 2131034239;
        public static int inapp_purchase_item_type_text_color = 2131034240;
        public static int licensing_button_color = 2131034241;
        public static int licensing_button_color_selected = 2131034242;
        public static int licensing_status_licensed = 2131034243;
        public static int licensing_status_not_licensed = 2131034244;
        public static int nav_drawer_background_color = 2131034283;
        public static int nav_drawer_icon_color = 2131034284;
        public static int nav_drawer_indicator = 2131034285;
        public static int nav_drawer_read_workstep_indicator_color = 2131034286;
        public static int nav_drawer_sidebar_color = 2131034287;
        public static int nav_drawer_title_color = 2131034288;
        public static int nav_drawer_title_font_color = 2131034289;
        public static int nav_drawer_unread_workstep_indicator_color = 2131034290;
        public static int nav_drawer_workstep_selected = 2131034291;
        public static int navigation_bar_color = 2131034292;
        public static int nnf_dark_separator_color = 2131034293;
        public static int nnf_light_separator_color = 2131034294;
        public static int pictureAnnot_bg_color = 2131034298;
        public static int preference_highlight_bgColor = 2131034299;
        public static int pressed_significant = 2131034300;
        public static int progressbar_color_horizontal = 2131034309;
        public static int progressbar_color_indeterminate = 2131034310;
        public static int reading_task_disabled_filling = 2131034311;
        public static int reading_task_done_filling = 2131034312;
        public static int reading_task_inprogress_filling = 2131034313;
        public static int reading_task_undone_filling = 2131034314;
        public static int reject_button_border = 2131034315;
        public static int reject_button_unselected = 2131034316;
        public static int remote_signature_device_id_list_divider_color = 2131034317;
        public static int remote_signature_otp_expired_warning_color = 2131034318;
        public static int remote_signature_selected_list_item_bg_color = 2131034319;
        public static int scrollbar_divider = 2131034322;
        public static int scrollbar_handle_center = 2131034323;
        public static int scrollbar_handle_end = 2131034324;
        public static int scrollbar_handle_start = 2131034325;
        public static int search_view_bgcolor = 2131034326;
        public static int search_view_inner_bgcolor = 2131034327;
        public static int sigView_background_image_color = 2131034332;
        public static int sigView_sigArea_border_color = 2131034333;
        public static int sop_default_bg = 2131034334;
        public static int sop_default_button_bg = 2131034335;
        public static int sop_default_button_fg = 2131034336;
        public static int sop_default_connectbuttonbg = 2131034337;
        public static int sop_default_connectbuttonfg = 2131034338;
        public static int sop_default_seperator = 2131034339;
        public static int sop_default_sigbutton_bg = 2131034340;
        public static int sop_default_sigbutton_fg = 2131034341;
        public static int sop_default_text = 2131034342;
        public static int spinner_font_color = 2131034343;
        public static int spinner_textColor = 2131034344;
        public static int spinner_titleColor = 2131034345;
        public static int status_bar_color = 2131034346;
        public static int status_text = 2131034347;
        public static int task_list_task_disabled = 2131034354;
        public static int task_list_task_enabled = 2131034355;
        public static int text_annotation_style_button_background = 2131034356;
        public static int text_annotation_style_button_pressed_background = 2131034357;
        public static int thumbnail_listview_background = 2131034358;
        public static int thumbnail_listview_selected = 2131034359;
        public static int thumbnail_task_bar_bg_color = 2131034360;
        public static int thumbnail_task_bar_bg_color_disabled = 2131034361;
        public static int thumbnail_task_page_selected_textColor = 2131034362;
        public static int thumbnail_task_page_unselected_textColor = 2131034363;
        public static int thumbnail_topbar_textcolor = 2131034364;
        public static int thumbnail_topbar_textcolor_disabled = 2131034365;
        public static int thumbnail_topbar_textcolor_selected = 2131034366;
        public static int toolbarColorPrimary = 2131034367;
        public static int toolbarColorPrimaryDark = 2131034368;
        public static int toolbar_settings_title_color = 2131034369;
        public static int touchimageview_background = 2131034372;
        public static int touchimageview_lock_time_remaining_color = 2131034373;
        public static int touchimageview_lock_time_remaining_text = 2131034374;
        public static int touchimageview_page_button_color = 2131034375;
        public static int touchimageview_page_button_text = 2131034376;
        public static int transparent = 2131034377;
        public static int view_pager_edge_color = 2131034378;
        public static int view_pager_glow_color = 2131034379;
        public static int view_pager_title_strip_color = 2131034380;
        public static int view_pager_title_strip_font_color = 2131034381;
        public static int workstep_state_color_editable = 2131034382;
        public static int workstep_state_color_finished = 2131034383;
        public static int workstep_state_color_rejected = 2131034384;
        public static int workstep_state_expires_soon = 2131034385;
        public static int xyzmo_infoText_foreground = 2131034386;
        public static int xyzmo_lockpatternview_color_error = 2131034387;
        public static int xyzmo_lockpatternview_color_regular = 2131034388;
        public static int xyzmo_lockpatternview_color_success = 2131034389;
        public static int xyzmo_navigation_bar_color = 2131034390;
        public static int xyzmo_primary_color = 2131034391;
        public static int xyzmo_status_bar_color = 2131034392;
        public static int xyzmo_text_color = 2131034393;
        public static int xyzmo_title_bar_color = 2131034394;
    }

    public static final class dimen {
        private dimen() {}

        public static int activity_horizontal_margin = 2131099729;
        public static int activity_vertical_margin = 2131099730;
        public static int fab_margin = 2131099787;
    }

    public static final class drawable {
        private drawable() {}

        public static int barcode = 2131165271;
        public static int barcode_active = 2131165272;
        public static int barcode_inactive = 2131165273;
        public static int draw_panel = 2131165309;
        public static int fingerprint = 2131165310;
        public static int flashlight = 2131165311;
        public static int ic_action_name = 2131165314;
        public static int ic_action_next_item = 2131165315;
        public static int ic_action_previous_item = 2131165316;
        public static int ic_action_remove = 2131165317;
        public static int ic_cdv_splashscreen = 2131165318;
        public static int ic_crop = 2131165319;
        public static int ic_crop_disabled = 2131165320;
        public static int ic_deskew = 2131165321;
        public static int ic_despeckle = 2131165322;
        public static int ic_draw = 2131165323;
        public static int ic_draw_actived = 2131165324;
        public static int ic_opencv_help = 2131165328;
        public static int ic_recorder_start = 2131165329;
        public static int ic_recorder_stop = 2131165330;
        public static int ic_stat_icon = 2131165331;
        public static int ic_tick = 2131165332;
        public static int ic_tick_black = 2131165333;
        public static int ic_undo = 2131165334;
        public static int ic_undo_disabled = 2131165335;
        public static int ic_voice_recorder = 2131165336;
        public static int icon = 2131165337;
        public static int logo = 2131165339;
        public static int progress_bar_background = 2131165355;
        public static int radio_black = 2131165356;
        public static int radio_black_16dp = 2131165357;
        public static int radio_black_32dp = 2131165358;
        public static int radio_black_48dp = 2131165359;
        public static int radio_black_8dp = 2131165360;
        public static int radio_black_active_16dp = 2131165361;
        public static int radio_black_active_32dp = 2131165362;
        public static int radio_black_active_48dp = 2131165363;
        public static int radio_black_active_8dp = 2131165364;
        public static int radio_blue = 2131165365;
        public static int radio_gray = 2131165366;
        public static int radio_green = 2131165367;
        public static int radio_navy = 2131165368;
        public static int radio_orange = 2131165369;
        public static int radio_red_ofi = 2131165370;
        public static int radio_yellow = 2131165371;
        public static int rounded_rectangle = 2131165372;
        public static int screen = 2131165373;
        public static int splash_screen = 2131165374;
        public static int torch_active = 2131165378;
        public static int torch_inactive = 2131165379;
    }

    public static final class id {
        private id() {}

        public static int activity_fingerprint = 2131230779;
        public static int activity_help = 2131230780;
        public static int appbarlayout = 2131230788;
        public static int auto_focus = 2131230791;
        public static int barcode_value = 2131230793;
        public static int btn_collapse = 2131230798;
        public static int btn_recorder = 2131230799;
        public static int cancel = 2131230801;
        public static int color_black = 2131230813;
        public static int color_blue = 2131230814;
        public static int color_gray = 2131230815;
        public static int color_green = 2131230816;
        public static int color_navy = 2131230817;
        public static int color_orange = 2131230818;
        public static int color_red = 2131230819;
        public static int color_yellow = 2131230820;
        public static int contour = 2131230824;
        public static int deskew = 2131230836;
        public static int despeckle = 2131230837;
        public static int draw = 2131230842;
        public static int drawcontrol = 2131230843;
        public static int errorMessage = 2131230849;
        public static int exitButton = 2131230850;
        public static int exitButton2 = 2131230851;
        public static int graphicOverlay = 2131230865;
        public static int headerLayout = 2131230868;
        public static int help_action_back = 2131230869;
        public static int help_action_deskew = 2131230870;
        public static int help_action_despeckle = 2131230871;
        public static int help_action_markup_toolbar = 2131230872;
        public static int help_action_set_contour = 2131230873;
        public static int help_back = 2131230874;
        public static int help_description = 2131230875;
        public static int help_page_title = 2131230876;
        public static int help_title = 2131230877;
        public static int helpimage = 2131230878;
        public static int icon = 2131230881;
        public static int imageView = 2131230886;
        public static int imageViewLayout = 2131230887;
        public static int include = 2131230888;
        public static int iv_sound_recorder = 2131230893;
        public static int logo = 2131230902;
        public static int mainLayout = 2131230903;
        public static int preview = 2131230929;
        public static int progressBar = 2131230930;
        public static int read_barcode = 2131230934;
        public static int saveimage = 2131230941;
        public static int status_message = 2131230981;
        public static int thichness_4 = 2131231008;
        public static int thickness_16 = 2131231009;
        public static int thickness_32 = 2131231010;
        public static int thickness_8 = 2131231011;
        public static int timer_value = 2131231013;
        public static int title = 2131231014;
        public static int toolbar = 2131231017;
        public static int topLayout = 2131231019;
        public static int undo = 2131231028;
        public static int use_flash = 2131231033;
        public static int welcomeDescription = 2131231041;
        public static int welcomeMessage = 2131231042;
    }

    public static final class layout {
        private layout() {}

        public static int activity_fingerprint = 2131427356;
        public static int activity_help = 2131427357;
        public static int activity_image_edit = 2131427358;
        public static int activity_main = 2131427359;
        public static int activity_sound_recording = 2131427360;
        public static int barcode_capture = 2131427361;
        public static int content_main = 2131427362;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int icon = 2131492865;
    }

    public static final class string {
        private string() {}

        public static int CancelImageEditPopupMessage = 2131558400;
        public static int activity_name = 2131558428;
        public static int app_name = 2131558430;
        public static int auto_focus = 2131558432;
        public static int barcode_error = 2131558433;
        public static int barcode_failure = 2131558434;
        public static int barcode_header = 2131558435;
        public static int barcode_success = 2131558436;
        public static int cancel = 2131558438;
        public static int done = 2131558459;
        public static int fingerscanner_description = 2131558462;
        public static int fingerscanner_error_message = 2131558463;
        public static int fingerscanner_welcome_holder = 2131558464;
        public static int help = 2131558466;
        public static int home = 2131558468;
        public static int launcher_name = 2131558469;
        public static int low_storage_error = 2131558470;
        public static int msgAttachFilesFailed = 2131558471;
        public static int msgAttachFilesFromDevice = 2131558472;
        public static int msgLowMemory = 2131558473;
        public static int msgOpenFileError = 2131558474;
        public static int nfcaiddescription = 2131558476;
        public static int nfcservicedesc = 2131558477;
        public static int nnf_create_folder_error = 2131558478;
        public static int nnf_filename = 2131558479;
        public static int nnf_name = 2131558480;
        public static int nnf_need_valid_filename = 2131558481;
        public static int nnf_new_folder = 2131558482;
        public static int nnf_permission_external_write_denied = 2131558483;
        public static int nnf_select_something_first = 2131558484;
        public static int no = 2131558485;
        public static int no_camera_permission = 2131558486;
        public static int ok = 2131558487;
        public static int openNBC = 2131558488;
        public static int permission_camera_rationale = 2131558494;
        public static int read_barcode = 2131558495;
        public static int server_address = 2131558497;
        public static int shareFileWarningMessage = 2131558498;
        public static int title_activity_main = 2131558500;
        public static int txtImageProcessing = 2131558501;
        public static int txtInitializing = 2131558502;
        public static int use_flash = 2131558503;
        public static int use_standard_login = 2131558504;
        public static int yes = 2131558505;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131623942;
        public static int AppTheme_AppBarOverlay = 2131623943;
        public static int AppTheme_NoActionBar = 2131623944;
        public static int AppTheme_PopupOverlay = 2131623945;
        public static int AppTheme_Transparent = 2131623946;
        public static int FilePickerTheme = 2131624146;
        public static int NNF_BaseTheme = 2131624147;
        public static int NNF_BaseTheme_Light = 2131624148;
        public static int Theme_App_SplashScreen = 2131624264;
    }

    public static final class xml {
        private xml() {}

        public static int apduservice = 2131755008;
        public static int app_restrictions = 2131755009;
        public static int camera_provider_paths = 2131755010;
        public static int cdv_core_file_provider_paths = 2131755011;
        public static int config = 2131755012;
        public static int mediacapture_provider_paths = 2131755013;
        public static int network_security_config = 2131755014;
        public static int opener_paths = 2131755015;
        public static int printservice = 2131755016;
        public static int provider_paths = 2131755017;
    }
}
