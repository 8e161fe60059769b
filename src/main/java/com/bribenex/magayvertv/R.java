package com.bribenex.magayvertv;

public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int bg_orange = 2131099681;
        public static int bg_orange_dark = 2131099682;
        public static int yellow_title = 2131100440;
        public static int yellow_burnt = 2131100439;
        public static int card_orange = 2131099693;
        public static int red = 2131100421;
        public static int red_dark = 2131100422;
        public static int chip_unselected = 2131099699;
        public static int chip_text = 2131099698;
        public static int red_text = 2131100423;
        public static int cream = 2131099700;
        public static int status_bar = 2131100430;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_gradient = 2131230842;
        public static int ic_star = 2131230961;
        public static int ic_whatsapp = 2131230962;
        public static int logo_placeholder = 2131230964;
        public static int btn_green = 2131230847;
        public static int btn_red = 2131230852;
        public static int search_bg = 2131231038;
        public static int chip_bg = 2131230854;
        public static int card_bg = 2131230853;
        public static int panel_bg = 2131231037;
        public static int banner = 2131230841;
        public static int ic_launcher_background = 2131230951;
        public static int ic_launcher_foreground = 2131230952;
    }

    public static final class id {
        private id() {}
        public static int chips = 2131361930;
        public static int search = 2131362282;
        public static int list = 2131362125;
        public static int progress = 2131362258;
        public static int empty = 2131361994;
        public static int btnRefresh = 2131361903;
        public static int btnWhatsapp = 2131361912;
        public static int logo = 2131362128;
        public static int name = 2131362191;
        public static int group = 2131362087;
        public static int star = 2131362336;
        public static int playerView = 2131362252;
        public static int playlistUrl = 2131362253;
        public static int autoUpdate = 2131361880;
        public static int btnSave = 2131361907;
        public static int deviceId = 2131361967;
        public static int btnCopyId = 2131361895;
        public static int licenseKey = 2131362121;
        public static int btnActivate = 2131361893;
        public static int status = 2131362343;
        public static int btnXtream = 2131361913;
        public static int errorBox = 2131362004;
        public static int btnRetry = 2131361905;
        public static int btnSettings = 2131361908;
        public static int errorMsg = 2131362005;
        public static int licenseInfo = 2131362120;
        public static int expiredInfo = 2131362060;
        public static int title = 2131362385;
        public static int overlayTitle = 2131362232;
        public static int overlayCategory = 2131362230;
        public static int overlayError = 2131362231;
        public static int sectionChips = 2131362294;
        public static int seriesGrid = 2131362299;
        public static int seriesEmpty = 2131362298;
        public static int seriesLogo = 2131362300;
        public static int seriesTitle = 2131362301;
        public static int seasonRow = 2131362293;
        public static int episodeList = 2131362003;
        public static int pinGrid = 2131362248;
        public static int pinDigits = 2131362247;
        public static int pinTitle = 2131362249;
        public static int btnMulti = 2131361897;
        public static int btnSpeed = 2131361910;
        public static int speedProgress = 2131362323;
        public static int speedValue = 2131362324;
        public static int speedInfo = 2131362322;
        public static int playerLeft = 2131362250;
        public static int playerRight = 2131362251;
        public static int switcherPanel = 2131362352;
        public static int switcherList = 2131362351;
        public static int panelCategory = 2131362235;
        public static int btnPickLeft = 2131361900;
        public static int btnPickRight = 2131361901;
        public static int btnEpg = 2131361896;
        public static int epg = 2131362000;
        public static int epgAuto = 2131362001;
        public static int epgStatus = 2131362002;
        public static int bootStart = 2131361887;
        public static int btnParental = 2131361899;
        public static int btnSwitcher = 2131361911;
        public static int btnPrev = 2131361902;
        public static int btnNext = 2131361898;
        public static int btnCast = 2131361894;
        public static int btnReset = 2131361904;
        public static int btnSF = 2131361906;
        public static int btnSfClose = 2131361909;
        public static int sfOverlay = 2131362302;
        public static int sfTitle = 2131362303;
        public static int sfWebView = 2131362304;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131558429;
        public static int item_chip = 2131558466;
        public static int item_channel = 2131558465;
        public static int activity_player = 2131558432;
        public static int activity_settings = 2131558435;
        public static int activity_activation = 2131558428;
        public static int activity_series_list = 2131558434;
        public static int item_series = 2131558467;
        public static int activity_series_detail = 2131558433;
        public static int activity_pin = 2131558431;
        public static int activity_multiscreen = 2131558430;
        public static int activity_speedtest = 2131558436;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131820576;
        public static int loading_playlist = 2131820684;
        public static int title_text = 2131820854;
        public static int whatsapp_btn = 2131820858;
        public static int whatsapp_msg = 2131820860;
        public static int whatsapp_missing = 2131820859;
        public static int refresh = 2131820822;
        public static int retry = 2131820825;
        public static int no_channels = 2131820794;
        public static int load_error = 2131820683;
        public static int cached = 2131820586;
        public static int status_counts = 2131820850;
        public static int play_error = 2131820819;
        public static int added_favorites = 2131820573;
        public static int removed_favorites = 2131820823;
        public static int no_results = 2131820795;
        public static int settings = 2131820839;
        public static int playlist_url_title = 2131820820;
        public static int add = 2131820572;
        public static int save = 2131820827;
        public static int xtream_added = 2131820861;
        public static int xtream_title = 2131820863;
        public static int xtream_user = 2131820864;
        public static int xtream_pass = 2131820862;
        public static int url_required = 2131820857;
        public static int reset_default = 2131820824;
        public static int saved_reload = 2131820828;
        public static int auto_update_title = 2131820578;
        public static int updating = 2131820856;
        public static int expired_on = 2131820670;
        public static int update_failed_using_cache = 2131820855;
        public static int yes = 2131820865;
        public static int no = 2131820793;
        public static int exit_confirm = 2131820617;
        public static int key_invalid = 2131820679;
        public static int key_ok = 2131820680;
        public static int key_hint = 2131820678;
        public static int activate = 2131820571;
        public static int device_id_label = 2131820600;
        public static int copy_id = 2131820599;
        public static int id_copied = 2131820676;
        public static int license_none = 2131820681;
        public static int license_until = 2131820682;
        public static int no_series = 2131820796;
        public static int season_n = 2131820834;
        public static int multi_title = 2131820791;
        public static int multi_need_main_list = 2131820787;
        public static int multi_pick_left = 2131820789;
        public static int multi_pick_right = 2131820790;
        public static int multi_pick_category = 2131820788;
        public static int speed_title = 2131820848;
        public static int speed_start = 2131820846;
        public static int speed_testing = 2131820847;
        public static int speed_quality_4k = 2131820842;
        public static int speed_quality_hd = 2131820843;
        public static int speed_quality_sd = 2131820844;
        public static int speed_quality_weak = 2131820845;
        public static int epg_auto_title = 2131820601;
        public static int epg_downloading_short = 2131820604;
        public static int all_channels = 2131820574;
        public static int epg_no_sources = 2131820605;
        public static int prev_channel = 2131820821;
        public static int next_channel = 2131820792;
        public static int epg_not_loaded = 2131820606;
        public static int boot_start_title = 2131820579;
        public static int epg_updated_at = 2131820607;
        public static int epg_downloading = 2131820603;
        public static int epg_download_now = 2131820602;
        public static int switcher_open = 2131820852;
        public static int parental_setup_hint = 2131820805;
        public static int parental_title = 2131820807;
        public static int parental_state = 2131820806;
        public static int parental_enabled = 2131820801;
        public static int parental_disabled = 2131820799;
        public static int parental_change_pin = 2131820797;
        public static int parental_enable = 2131820800;
        public static int parental_disable = 2131820798;
        public static int parental_on = 2131820803;
        public static int parental_off = 2131820802;
        public static int parental_remove_pin = 2131820804;
        public static int locked_title = 2131820686;
        public static int locked_msg = 2131820685;
        public static int pin_enter = 2131820814;
        public static int pin_confirm = 2131820813;
        public static int pin_new = 2131820815;
        public static int pin_ok = 2131820816;
        public static int pin_wrong = 2131820818;
        public static int pin_removed = 2131820817;
        public static int channels_of = 2131820594;
        public static int switcher_title = 2131820853;
        public static int switcher_hint = 2131820851;
        public static int err_network = 2131820613;
        public static int err_timeout = 2131820614;
        public static int err_http = 2131820611;
        public static int err_format = 2131820609;
        public static int err_link_invalid = 2131820612;
        public static int err_decoder = 2131820608;
        public static int err_generic = 2131820610;
        public static int retrying = 2131820826;
        // seções
        public static int section_tv = 2131820837;
        public static int section_series = 2131820836;
        public static int section_vod = 2131820838;
        public static int section_radio = 2131820835;
        public static int search_hint = 2131820829;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;
    }

    public static final class style {
        private style() {}
        public static int Theme_BribenexTV = 2131886668;
    }
}
