package com.welvelix.android;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2130837506;
        public static int purple_200 = 2130837511;
        public static int purple_500 = 2130837512;
        public static int purple_700 = 2130837513;
        public static int teal_200 = 2130837514;
        public static int teal_700 = 2130837515;
        public static int white = 2130837518;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_wallpaper = 2130968577;
        public static int ic_cheats = 2130968584;
        public static int ic_download = 2130968585;
        public static int ic_edit = 2130968586;
        public static int ic_exit = 2130968587;
        public static int ic_folder = 2130968588;
        public static int ic_frames = 2130968589;
        public static int ic_gamepad = 2130968590;
        public static int ic_launcher_background = 2130968591;
        public static int ic_launcher_foreground = 2130968592;
        public static int ic_play = 2130968593;
        public static int ic_refresh = 2130968594;
        public static int ic_restore = 2130968595;
        public static int ic_settings = 2130968596;
        public static int ic_tune = 2130968597;
        public static int icon = 2130968598;
        public static int sotc_art = 2130968612;
        public static int sotc_icon = 2130968613;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
        public static int sotc_launcher = 2131230722;

        private mipmap() {
        }
    }

    public static final class string {
        public static int about_description = 2131296256;
        public static int about_third_party_licenses = 2131296257;
        public static int about_title = 2131296258;
        public static int about_version_fmt = 2131296259;
        public static int app_name = 2131296261;
        public static int change_button = 2131296270;
        public static int choose_again = 2131296271;
        public static int contact_author_label = 2131296274;
        public static int contact_base_label = 2131296275;
        public static int contact_bionic_label = 2131296276;
        public static int contact_description = 2131296277;
        public static int contact_no_app_fmt = 2131296278;
        public static int contact_open = 2131296279;
        public static int contact_qq_label = 2131296280;
        public static int contact_qq_not_installed = 2131296281;
        public static int contact_telegram_label = 2131296282;
        public static int contact_title = 2131296283;
        public static int contact_youtube_label = 2131296284;
        public static int copied_fmt = 2131296285;
        public static int dialog_ok = 2131296288;
        public static int folder_choose_game = 2131296290;
        public static int folder_choose_update = 2131296291;
        public static int folder_current_selection_fmt = 2131296292;
        public static int folder_eyebrow_game = 2131296293;
        public static int folder_eyebrow_update = 2131296294;
        public static int folder_message_game = 2131296295;
        public static int folder_message_update = 2131296296;
        public static int folder_title_game = 2131296297;
        public static int folder_title_update = 2131296298;
        public static int fps_size_100 = 2131296299;
        public static int fps_size_125 = 2131296300;
        public static int fps_size_150 = 2131296301;
        public static int fps_size_200 = 2131296302;
        public static int fps_size_250 = 2131296303;
        public static int fps_size_300 = 2131296304;
        public static int fps_size_50 = 2131296305;
        public static int fps_size_75 = 2131296306;
        public static int fps_top_center = 2131296307;
        public static int fps_top_left = 2131296308;
        public static int fps_top_right = 2131296309;
        public static int game_folder_hint = 2131296310;
        public static int game_folder_label = 2131296311;
        public static int game_folder_not_selected = 2131296312;
        public static int github_issue_description = 2131296313;
        public static int github_issue_label = 2131296314;
        public static int github_open = 2131296315;
        public static int github_star_description = 2131296316;
        public static int github_star_label = 2131296317;
        public static int github_title = 2131296318;
        public static int gpu_driver_adreno7xx = 2131296319;
        public static int gpu_driver_auto = 2131296320;
        public static int gpu_driver_bundled = 2131296321;
        public static int gpu_driver_error = 2131296322;
        public static int gpu_driver_hint = 2131296323;
        public static int gpu_driver_import = 2131296324;
        public static int gpu_driver_importing = 2131296325;
        public static int gpu_driver_invalid = 2131296326;
        public static int gpu_driver_missing = 2131296327;
        public static int gpu_driver_newer_android = 2131296328;
        public static int gpu_driver_system = 2131296329;
        public static int gpu_driver_title = 2131296330;
        public static int gpu_driver_wrong_abi = 2131296331;
        public static int language_en = 2131296334;
        public static int language_follow_system = 2131296335;
        public static int language_pt = 2131296336;
        public static int language_setting = 2131296337;
        public static int language_zh = 2131296338;
        public static int launch_button = 2131296339;
        public static int launch_parameters_footer = 2131296340;
        public static int launch_parameters_group_game = 2131296341;
        public static int launch_parameters_title = 2131296342;
        public static int log_description = 2131296343;
        public static int log_export = 2131296344;
        public static int log_export_failed_fmt = 2131296345;
        public static int log_export_footer = 2131296346;
        public static int log_exported_fmt = 2131296347;
        public static int log_no_logs = 2131296348;
        public static int log_runtime_logs = 2131296349;
        public static int log_write_failed = 2131296350;
        public static int logs_found = 2131296351;
        public static int mods_description = 2131296418;
        public static int mods_empty_description = 2131296419;
        public static int mods_empty_title = 2131296420;
        public static int mods_title = 2131296421;
        public static int nav_about = 2131296422;
        public static int nav_home = 2131296423;
        public static int nav_mods = 2131296424;
        public static int no_eboot = 2131296426;
        public static int no_eboot_path_fmt = 2131296427;
        public static int no_file_picker_fmt = 2131296428;
        public static int no_folder_picker_fmt = 2131296429;
        public static int no_logs_yet = 2131296430;
        public static int no_saves_yet = 2131296431;
        public static int not_a_game_folder = 2131296432;
        public static int not_a_game_update_folder = 2131296433;
        public static int param_android_fullscreen = 2131296435;
        public static int param_anisotropy = 2131296436;
        public static int param_desc_android_fullscreen = 2131296437;
        public static int param_desc_anisotropy = 2131296438;
        public static int param_desc_engine_fps = 2131296439;
        public static int param_desc_expand_video_arena = 2131296440;
        public static int param_desc_frames_queued = 2131296441;
        public static int param_desc_free_camera = 2131296442;
        public static int param_desc_shadows = 2131296443;
        public static int param_desc_vsync = 2131296444;
        public static int param_engine_fps = 2131296445;
        public static int param_expand_video_arena = 2131296446;
        public static int param_fps_limit = 2131296447;
        public static int param_fps_position = 2131296448;
        public static int param_fps_size = 2131296449;
        public static int param_frames_queued = 2131296450;
        public static int param_free_camera = 2131296451;
        public static int param_group_display = 2131296452;
        public static int param_group_fps = 2131296453;
        public static int param_group_performance = 2131296454;
        public static int param_group_startup = 2131296455;
        public static int param_offline_start = 2131296456;
        public static int param_option_120 = 2131296457;
        public static int param_option_1440p = 2131296458;
        public static int param_option_16x = 2131296459;
        public static int param_option_1800p = 2131296460;
        public static int param_option_240 = 2131296461;
        public static int param_option_2x = 2131296462;
        public static int param_option_30 = 2131296463;
        public static int param_option_480p = 2131296464;
        public static int param_option_4k = 2131296465;
        public static int param_option_4x = 2131296466;
        public static int param_option_60 = 2131296467;
        public static int param_option_720p = 2131296468;
        public static int param_option_8x = 2131296469;
        public static int param_option_900p = 2131296470;
        public static int param_option_engine_60 = 2131296471;
        public static int param_option_frames_1 = 2131296472;
        public static int param_option_frames_2 = 2131296473;
        public static int param_option_game_default = 2131296474;
        public static int param_option_native = 2131296475;
        public static int param_option_off = 2131296476;
        public static int param_option_off_720p = 2131296477;
        public static int param_option_on = 2131296478;
        public static int param_option_performance = 2131296479;
        public static int param_option_quality = 2131296480;
        public static int param_option_ultra_performance = 2131296481;
        public static int param_option_unlimited = 2131296482;
        public static int param_render_resolution = 2131296483;
        public static int param_render_resolution_desc = 2131296484;
        public static int param_resolution = 2131296485;
        public static int param_resolution_1440 = 2131296486;
        public static int param_resolution_1800 = 2131296487;
        public static int param_resolution_240 = 2131296488;
        public static int param_resolution_360 = 2131296489;
        public static int param_resolution_424 = 2131296490;
        public static int param_resolution_480 = 2131296491;
        public static int param_resolution_4k = 2131296492;
        public static int param_resolution_540 = 2131296493;
        public static int param_resolution_720 = 2131296494;
        public static int param_resolution_900 = 2131296495;
        public static int param_resolution_original = 2131296496;
        public static int param_shadows = 2131296497;
        public static int param_show_fps = 2131296498;
        public static int param_skip_intros = 2131296499;
        public static int param_vsync = 2131296500;
        public static int patch_automatic = 2131296501;
        public static int patch_black_screen = 2131296502;
        public static int patch_bloom = 2131296503;
        public static int patch_blur = 2131296504;
        public static int patch_dof = 2131296505;
        public static int patch_effect_note = 2131296506;
        public static int patch_next_launch = 2131296507;
        public static int patch_particles = 2131296508;
        public static int patch_save_failed = 2131296509;
        public static int patch_skip_intro = 2131296510;
        public static int patch_skip_video = 2131296511;
        public static int patch_ssao = 2131296512;
        public static int patch_texture_fix = 2131296513;
        public static int pkg_install = 2131296514;
        public static int pkg_update = 2131296515;
        public static int save_archive_duplicate_fmt = 2131296518;
        public static int save_archive_no_content = 2131296519;
        public static int save_archive_not_zip = 2131296520;
        public static int save_archive_title_fmt = 2131296521;
        public static int save_archive_unsafe_path_fmt = 2131296522;
        public static int save_archive_wrong_layout_fmt = 2131296523;
        public static int save_data_description = 2131296524;
        public static int save_data_title = 2131296525;
        public static int save_export = 2131296526;
        public static int save_export_failed_fmt = 2131296527;
        public static int save_exported_fmt = 2131296528;
        public static int save_import = 2131296529;
        public static int save_import_failed_fmt = 2131296530;
        public static int save_import_footer = 2131296531;
        public static int save_imported = 2131296532;
        public static int save_imported_with_backup_fmt = 2131296533;
        public static int save_no_saves = 2131296534;
        public static int save_read_failed = 2131296535;
        public static int save_write_failed = 2131296536;
        public static int saves_found = 2131296537;
        public static int selected_location = 2131296539;
        public static int settings_save_failed = 2131296540;
        public static int setup_folder = 2131296541;
        public static int setup_message = 2131296542;
        public static int setup_title = 2131296543;
        public static int start_game_button = 2131296545;
        public static int storage_permission_message = 2131296550;
        public static int storage_permission_title = 2131296551;
        public static int title_god_of_war_iii = 2131296555;
        public static int title_remastered = 2131296556;
        public static int unknown_error = 2131296559;
        public static int update_folder_description = 2131296560;
        public static int update_folder_label = 2131296561;
        public static int update_folder_not_set = 2131296562;
        public static int update_same_as_game = 2131296563;

        private string() {
        }
    }

    public static final class style {
        public static int GameTheme = 2131361796;
        public static int Theme_Gow3Launcher = 2131361802;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131492864;
        public static int data_extraction_rules = 2131492865;

        private xml() {
        }
    }
}
