package ru.solrilor.notifications;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165350;
        public static int ic_notification_small = 2131165358;
        public static int ic_launcher = 2131165349;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_service_settings = 2131427357;

        private layout() {}
    }

    public static final class id {
        public static int solriLorWebView = 2131231243;
        public static int notificationBanner = 2131231063;
        public static int notificationBannerText = 2131231065;
        public static int notificationBannerAction = 2131231064;
        public static int recoveryOverlay = 2131231114;
        public static int recoveryTitle = 2131231118;
        public static int recoveryMessage = 2131231113;
        public static int recoveryHint = 2131231111;
        public static int recoveryReloadButton = 2131231115;
        public static int recoveryHomeButton = 2131231112;
        public static int recoveryServiceButton = 2131231117;
        public static int recoveryRestartButton = 2131231116;
        public static int updateBanner = 2131231248;
        public static int updateBannerText = 2131231250;
        public static int updateBannerAction = 2131231249;
        public static int webProgress = 2131231263;
        public static int shellToolbar = 2131231155;
        public static int shellTitleText = 2131231154;
        public static int openServiceSettingsButton = 2131231072;
        public static int titleText = 2131231226;
        public static int subtitleText = 2131231191;
        public static int allowNotificationsButton = 2131230800;
        public static int openSystemSettingsButton = 2131231073;
        public static int restartAppButton = 2131231121;
        public static int installUpdateButton = 2131230970;
        public static int checkUpdatesButton = 2131230845;
        public static int checkUpdatesStatusText = 2131230846;
        public static int updateDiagnosticText = 2131231251;
        public static int appVersionText = 2131230806;
        public static int permissionStatusText = 2131231102;
        public static int accountStatusText = 2131230770;
        public static int accountHintText = 2131230769;
        public static int deviceStatusText = 2131230890;
        public static int firebaseStatusText = 2131230930;
        public static int debugSection = 2131230877;
        public static int debugVersionText = 2131230878;
        public static int debugInstallIdText = 2131230876;
        public static int debugFidText = 2131230875;

        private id() {}
    }

    public static final class xml {
        public static int file_paths = 2131951616;

        private xml() {}
    }

    public static final class style {
        public static int Theme_SolriLorNotifications = 2131821172;

        private style() {}
    }

    public static final class string {
        public static int webview_file_chooser_title = 2131755275;
        public static int account_label = 2131755041;
        public static int permission_label = 2131755241;
        public static int device_label = 2131755101;
        public static int firebase_label = 2131755114;
        public static int account_connected = 2131755035;
        public static int account_connecting = 2131755036;
        public static int account_not_connected = 2131755042;
        public static int account_hint_connected = 2131755038;
        public static int account_hint_firebase_connecting = 2131755039;
        public static int account_hint_firebase_error = 2131755040;
        public static int account_hint = 2131755037;
        public static int permission_granted = 2131755240;
        public static int permission_denied = 2131755239;
        public static int device_ready = 2131755102;
        public static int firebase_ready = 2131755116;
        public static int firebase_connecting = 2131755112;
        public static int firebase_connection_error = 2131755113;
        public static int firebase_needs_setup = 2131755115;
        public static int notification_channel_name = 2131755229;
        public static int notification_channel_description = 2131755228;
        public static int notification_default_title = 2131755231;
        public static int notification_default_body = 2131755230;
        public static int allow_notifications = 2131755043;
        public static int open_system_settings = 2131755232;
        public static int open_solrilor = 2131755233;
        public static int update_banner_downloading = 2131755264;
        public static int update_banner_ready = 2131755268;
        public static int update_banner_ready_with_version = 2131755269;
        public static int update_banner_permission = 2131755267;
        public static int update_banner_failed_download = 2131755265;
        public static int update_banner_failed_verification = 2131755266;
        public static int update_banner_action_install = 2131755262;
        public static int update_banner_action_settings = 2131755263;
        public static int update_notification_channel_name = 2131755273;
        public static int update_notification_channel_description = 2131755272;
        public static int update_notification_ready_body = 2131755274;
        public static int service_settings = 2131755256;
        public static int service_settings_title = 2131755258;
        public static int service_settings_subtitle = 2131755257;
        public static int restart_app = 2131755249;
        public static int check_updates_button = 2131755065;
        public static int check_updates_checking = 2131755066;
        public static int check_updates_found_downloading = 2131755071;
        public static int check_updates_already_ready = 2131755064;
        public static int check_updates_ready = 2131755075;
        public static int check_updates_permission = 2131755073;
        public static int check_updates_permission_action = 2131755074;
        public static int check_updates_up_to_date = 2131755076;
        public static int check_updates_failed = 2131755068;
        public static int check_updates_downloading_progress = 2131755067;
        public static int check_updates_failed_download = 2131755069;
        public static int check_updates_failed_verification = 2131755070;
        public static int check_updates_install = 2131755072;
        public static int update_diagnostic_title = 2131755271;
        public static int update_diagnostic_sample = 2131755270;
        public static int app_version_label = 2131755046;
        public static int notification_banner_action = 2131755226;
        public static int notification_banner_denied = 2131755227;
        public static int recovery_title = 2131755248;
        public static int recovery_message = 2131755245;
        public static int recovery_hint = 2131755243;
        public static int recovery_reload = 2131755246;
        public static int recovery_home = 2131755244;
        public static int recovery_restart = 2131755247;
        public static int gcm_defaultSenderId = 2131755117;
        public static int google_storage_bucket = 2131755121;
        public static int screen_title = 2131755251;
        public static int screen_subtitle = 2131755250;
        public static int google_crash_reporting_api_key = 2131755120;
        public static int google_app_id = 2131755119;
        public static int app_name = 2131755045;
        public static int google_api_key = 2131755118;
        public static int project_id = 2131755242;
        public static int no = 2131755225;
        public static int debug_section_title = 2131755100;
        public static int debug_app_version = 2131755097;
        public static int debug_install_id_masked = 2131755099;
        public static int debug_fid_present = 2131755098;
        public static int yes = 2131755276;

        private string() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131034222;
        public static int tp_accent = 2131034901;
        public static int tp_paper = 2131034905;
        public static int tp_ink = 2131034903;
        public static int tp_muted = 2131034904;
        public static int tp_stroke = 2131034906;
        public static int tp_danger = 2131034902;

        private color() {}
    }
}
