package com.belletia;

public final class R {

    private R() { /* no instances */ }

    public static final class drawable {
        private drawable() { /* no instances */ }

        public static int tmv_icon = 2131231024;
        public static int tmv_input = 2131231025;
        public static int tmv_logo = 2131231026;
        public static int tmv_placeholder = 2131231027;
        public static int tv_banner = 2131231030;
    }

    public static final class color {
        private color() { /* no instances */ }

        public static int tmv_red = 2131100431;
        public static int tmv_button_tint = 2131100430;
        public static int background_dark = 2131099677;
        public static int black = 2131099682;
        public static int surface_dark = 2131100423;
        public static int white = 2131100434;
        public static int primary_text = 2131100411;
        public static int secondary_text = 2131100418;
    }

    public static final class style {
        private style() { /* no instances */ }

        public static int AppTheme = 2131820555;
        public static int BaseAppTheme = 2131820832;
        public static int PlayerTheme = 2131820902;
        public static int TmvActionButton = 2131821323;
        public static int TmvBackButton = 2131821324;
        public static int TmvSideNavButton = 2131821326;
        public static int TmvSectionTitle = 2131821325;
        public static int TmvSubsectionTitle = 2131821327;
        public static int TmvToolbarButton = 2131821328;
    }

    public static final class string {
        private string() { /* no instances */ }

        public static int app_name = 2131755036;
        public static int delete = 2131755055;
    }

    public static final class dimen {
        private dimen() { /* no instances */ }

        public static int genre_row_height = 2131165366;
        public static int media_row_height = 2131165796;
    }

    public static final class id {
        private id() { /* no instances */ }

        public static int accessMessage = 2131361807;
        public static int accessTitle = 2131361808;
        public static int accountButton = 2131361842;
        public static int accountText = 2131361843;
        public static int activeDevice = 2131361863;
        public static int alphabetRow = 2131361869;
        public static int alphabetScroll = 2131361870;
        public static int back = 2131361881;
        public static int backdrop = 2131361882;
        public static int ccButton = 2131361893;
        public static int claimButton = 2131361905;
        public static int detailContent = 2131361935;
        public static int detailScroll = 2131361936;
        public static int episodesButton = 2131361964;
        public static int episodesContainer = 2131361965;
        public static int error = 2131361966;
        public static int genreTitle = 2131362038;
        public static int grid = 2131362045;
        public static int languageButton = 2131362070;
        public static int languageInfo = 2131362071;
        public static int loadingText = 2131362081;
        public static int loginButton = 2131362082;
        public static int logoutButton = 2131362083;
        public static int meta = 2131362112;
        public static int navAccount = 2131362146;
        public static int navHome = 2131362147;
        public static int navMovieGenres = 2131362148;
        public static int navMovies = 2131362149;
        public static int navRequests = 2131362154;
        public static int navSearch = 2131362150;
        public static int navSeries = 2131362151;
        public static int navSeriesGenres = 2131362152;
        public static int navTrending = 2131362153;
        public static int password = 2131362193;
        public static int playButton = 2131362200;
        public static int playerChrome = 2131362201;
        public static int playerLoading = 2131362202;
        public static int playerRoot = 2131362203;
        public static int playerTitle = 2131362204;
        public static int playerView = 2131362205;
        public static int plot = 2131362206;
        public static int poster = 2131362210;
        public static int progress = 2131362212;
        public static int renewalText = 2131362218;
        public static int rowsContainer = 2131362227;
        public static int search = 2131362238;
        public static int searchBox = 2131362239;
        public static int searchButton = 2131362240;
        public static int title = 2131362321;
        public static int username = 2131362341;
        public static int web = 2131362350;
    }

    public static final class layout {
        private layout() { /* no instances */ }

        public static int activity_access = 2131558428;
        public static int activity_account = 2131558429;
        public static int activity_catalog = 2131558430;
        public static int activity_detail = 2131558431;
        public static int activity_genres = 2131558432;
        public static int activity_login = 2131558433;
        public static int activity_main_tmv = 2131558434;
        public static int activity_player_tmv = 2131558435;
        public static int activity_search = 2131558436;
        public static int activity_web = 2131558437;
        public static int item_tmv_genre = 2131558466;
        public static int item_tmv_media = 2131558467;
    }

    public static final class xml {
        private xml() { /* no instances */ }

        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
    }
}
