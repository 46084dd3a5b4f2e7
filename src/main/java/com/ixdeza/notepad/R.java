package com.ixdeza.notepad;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int accent = 2131034137;
        public static int bg_popup = 2131034146;
        public static int bg_text_area = 2131034147;
        public static int bg_toolbar = 2131034148;
        public static int border_color = 2131034149;
        public static int ext_css = 2131034208;
        public static int ext_csv = 2131034209;
        public static int ext_default = 2131034210;
        public static int ext_html = 2131034211;
        public static int ext_js = 2131034212;
        public static int ext_json = 2131034213;
        public static int ext_markdown = 2131034214;
        public static int ext_php = 2131034215;
        public static int ext_python = 2131034216;
        public static int ext_sql = 2131034217;
        public static int ext_txt = 2131034218;
        public static int ext_xml = 2131034219;
        public static int ext_yaml = 2131034220;
        public static int line_highlight = 2131034225;
        public static int line_number_bg = 2131034226;
        public static int line_number_text = 2131034227;
        public static int on_accent = 2131034884;
        public static int panel_bg = 2131034885;
        public static int search_match_all = 2131034896;
        public static int search_match_current = 2131034897;
        public static int selection_highlight = 2131034902;
        public static int status_bar_bg = 2131034903;
        public static int status_bar_text = 2131034904;
        public static int syntax_attr = 2131034911;
        public static int syntax_comment = 2131034912;
        public static int syntax_constant = 2131034913;
        public static int syntax_func = 2131034914;
        public static int syntax_keyword = 2131034915;
        public static int syntax_number = 2131034916;
        public static int syntax_operator = 2131034917;
        public static int syntax_property = 2131034918;
        public static int syntax_punctuation = 2131034919;
        public static int syntax_selector = 2131034920;
        public static int syntax_string = 2131034921;
        public static int syntax_tag = 2131034922;
        public static int syntax_value = 2131034923;
        public static int syntax_variable = 2131034924;
        public static int text_color = 2131034925;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_add = 2131165318;
        public static int ic_bookmark = 2131165320;
        public static int ic_camera = 2131165327;
        public static int ic_color_picker = 2131165330;
        public static int ic_comment_toggle = 2131165331;
        public static int ic_copy = 2131165332;
        public static int ic_dark = 2131165333;
        public static int ic_delete = 2131165334;
        public static int ic_duplicate = 2131165335;
        public static int ic_gallery = 2131165336;
        public static int ic_history = 2131165337;
        public static int ic_keyboard_hide = 2131165339;
        public static int ic_launcher_background = 2131165340;
        public static int ic_launcher_foreground = 2131165341;
        public static int ic_light = 2131165342;
        public static int ic_new = 2131165350;
        public static int ic_open = 2131165351;
        public static int ic_recent = 2131165352;
        public static int ic_redo = 2131165353;
        public static int ic_refresh = 2131165354;
        public static int ic_save = 2131165355;
        public static int ic_search = 2131165356;
        public static int ic_undo = 2131165358;
        public static int panel_rounded = 2131165432;
        public static int panel_rounded_top = 2131165433;
    }

    public static final class font {
        private font() {}

        public static int fira_code = 2131230720;
        public static int fira_code_bold = 2131230721;
        public static int fira_code_regular = 2131230722;
    }

    public static final class id {
        private id() {}

        public static int about_text = 2131296270;
        public static int action_about = 2131296309;
        public static int action_auto_format = 2131296310;
        public static int action_bookmarks_menu = 2131296318;
        public static int action_color_picker = 2131296319;
        public static int action_copy_all = 2131296322;
        public static int action_file_stats = 2131296324;
        public static int action_font_size = 2131296325;
        public static int action_go_to_line = 2131296326;
        public static int action_hide_keyboard = 2131296327;
        public static int action_html_preview = 2131296328;
        public static int action_new = 2131296335;
        public static int action_next_bookmark = 2131296336;
        public static int action_open = 2131296337;
        public static int action_recent = 2131296338;
        public static int action_refresh_preview = 2131296339;
        public static int action_save = 2131296340;
        public static int action_search = 2131296341;
        public static int action_share = 2131296342;
        public static int action_snippets = 2131296343;
        public static int action_syntax = 2131296344;
        public static int action_theme = 2131296346;
        public static int action_toggle_bookmark = 2131296347;
        public static int action_word_wrap = 2131296348;
        public static int auto_close_tags_item = 2131296368;
        public static int auto_indent_item = 2131296369;
        public static int auto_pairs_item = 2131296370;
        public static int btn_cancel = 2131296384;
        public static int btn_insert = 2131296385;
        public static int btn_replace_all = 2131296386;
        public static int btn_replace_one = 2131296387;
        public static int btn_search_history = 2131296388;
        public static int btn_search_mode = 2131296389;
        public static int btn_search_next = 2131296390;
        public static int btn_search_prev = 2131296391;
        public static int btn_search_toggle_replace = 2131296392;
        public static int code_toolbar = 2131296415;
        public static int code_toolbar_buttons = 2131296416;
        public static int color_hex = 2131296418;
        public static int color_hsl = 2131296419;
        public static int color_image = 2131296420;
        public static int color_preview = 2131296421;
        public static int color_preview_text = 2131296422;
        public static int color_rgb = 2131296423;
        public static int developer_info = 2131296452;
        public static int line_numbers = 2131296543;
        public static int preview_toolbar = 2131296660;
        public static int preview_web_view = 2131296661;
        public static int privacy_link = 2131296662;
        public static int recent_badge = 2131296667;
        public static int recent_clear = 2131296668;
        public static int recent_dialog_title = 2131296669;
        public static int recent_list = 2131296670;
        public static int recent_name = 2131296671;
        public static int recent_pin = 2131296672;
        public static int recent_search = 2131296673;
        public static int recent_time = 2131296674;
        public static int replace_query = 2131296676;
        public static int replace_row = 2131296677;
        public static int root_layout = 2131296684;
        public static int row_camera = 2131296686;
        public static int row_gallery = 2131296687;
        public static int scroll_view = 2131296698;
        public static int search_bar = 2131296701;
        public static int search_counter = 2131296704;
        public static int search_query = 2131296709;
        public static int snippet_badge = 2131296729;
        public static int snippet_name = 2131296730;
        public static int status_bar = 2131296750;
        public static int status_count = 2131296751;
        public static int status_language = 2131296752;
        public static int status_position = 2131296753;
        public static int support_button = 2131296759;
        public static int syntax_auto = 2131296760;
        public static int syntax_css = 2131296761;
        public static int syntax_csv = 2131296762;
        public static int syntax_html = 2131296763;
        public static int syntax_js = 2131296764;
        public static int syntax_json = 2131296765;
        public static int syntax_markdown = 2131296766;
        public static int syntax_none = 2131296767;
        public static int syntax_php = 2131296768;
        public static int syntax_python = 2131296769;
        public static int syntax_sql = 2131296770;
        public static int syntax_xml = 2131296771;
        public static int syntax_yaml = 2131296772;
        public static int tab_badge = 2131296774;
        public static int tab_bar = 2131296775;
        public static int tab_bar_scroll = 2131296776;
        public static int tab_close = 2131296777;
        public static int tab_indicator = 2131296778;
        public static int tab_title = 2131296779;
        public static int text_content = 2131296800;
        public static int toolbar = 2131296815;
    }

    public static final class layout {
        private layout() {}

        public static int about_dialog = 2131492892;
        public static int activity_color_picker = 2131492893;
        public static int activity_html_preview = 2131492894;
        public static int activity_main = 2131492895;
        public static int dialog_color_source = 2131492912;
        public static int recent_dialog = 2131492972;
        public static int recent_item = 2131492973;
        public static int snippet_item = 2131492977;
        public static int tab_item = 2131492979;
    }

    public static final class menu {
        private menu() {}

        public static int html_preview_menu = 2131623936;
        public static int main_menu = 2131623937;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;
    }

    public static final class string {
        private string() {}

        public static int about_app = 2131820571;
        public static int about_license_fira = 2131820572;
        public static int about_license_material = 2131820573;
        public static int about_license_primer = 2131820574;
        public static int about_licenses_title = 2131820575;
        public static int about_version = 2131820576;
        public static int add_snippet = 2131820577;
        public static int app_name = 2131820579;
        public static int arrow_down = 2131820581;
        public static int arrow_replace = 2131820582;
        public static int arrow_up = 2131820583;
        public static int auto_close_tags = 2131820584;
        public static int auto_format = 2131820585;
        public static int auto_indent = 2131820586;
        public static int auto_pairs = 2131820587;
        public static int auto_saved = 2131820588;
        public static int bad_extension = 2131820589;
        public static int bookmark_added = 2131820590;
        public static int bookmark_removed = 2131820591;
        public static int bookmarks = 2131820592;
        public static int browser_not_found = 2131820599;
        public static int camera_permission_denied = 2131820607;
        public static int cancel = 2131820608;
        public static int clear_history = 2131820612;
        public static int clear_history_confirm = 2131820613;
        public static int clear_search_history = 2131820614;
        public static int close = 2131820616;
        public static int close_tab_title = 2131820617;
        public static int close_tab_unsaved = 2131820618;
        public static int color_error_load = 2131820619;
        public static int color_insert = 2131820620;
        public static int color_inserted = 2131820621;
        public static int color_no_selection = 2131820622;
        public static int color_picker = 2131820623;
        public static int color_source_camera = 2131820624;
        public static int color_source_camera_sub = 2131820625;
        public static int color_source_gallery = 2131820626;
        public static int color_source_gallery_sub = 2131820627;
        public static int comment = 2131820628;
        public static int copied = 2131820629;
        public static int copy_all = 2131820630;
        public static int dark_theme = 2131820631;
        public static int delete_line = 2131820632;
        public static int delete_snippet = 2131820633;
        public static int delete_snippet_confirm = 2131820634;
        public static int developer_info = 2131820635;
        public static int duplicate_line = 2131820636;
        public static int empty_template = 2131820637;
        public static int error_reading_file = 2131820640;
        public static int error_writing_file = 2131820641;
        public static int file_pinned = 2131820645;
        public static int file_size_bytes = 2131820646;
        public static int file_size_kb = 2131820647;
        public static int file_size_mb = 2131820648;
        public static int file_stats = 2131820649;
        public static int file_too_large = 2131820650;
        public static int file_unpinned = 2131820651;
        public static int font_size = 2131820652;
        public static int font_size_value = 2131820653;
        public static int go_to_line = 2131820654;
        public static int go_to_line_hint = 2131820655;
        public static int hide_keyboard = 2131820657;
        public static int history_cleared = 2131820658;
        public static int html_preview = 2131820659;
        public static int invalid_escape = 2131820661;
        public static int invalid_regex = 2131820662;
        public static int language_none = 2131820664;
        public static int light_theme = 2131820665;
        public static int new_file = 2131820766;
        public static int new_file_created = 2131820767;
        public static int next_bookmark = 2131820768;
        public static int no_bookmarks = 2131820769;
        public static int no_file_loaded = 2131820770;
        public static int no_recent_files = 2131820771;
        public static int nothing_to_copy = 2131820772;
        public static int nothing_to_redo = 2131820773;
        public static int nothing_to_undo = 2131820774;
        public static int ok = 2131820775;
        public static int open_file = 2131820776;
        public static int preview_error = 2131820782;
        public static int privacy_policy = 2131820783;
        public static int privacy_policy_url = 2131820784;
        public static int recent_files = 2131820785;
        public static int redo = 2131820786;
        public static int refresh_preview = 2131820787;
        public static int replace = 2131820788;
        public static int replace_all = 2131820789;
        public static int replace_hint = 2131820790;
        public static int replaced = 2131820791;
        public static int rustore_app_scheme = 2131820792;
        public static int rustore_console_app_id = 2131820793;
        public static int save = 2131820794;
        public static int saved = 2131820795;
        public static int search = 2131820796;
        public static int search_count = 2131820797;
        public static int search_hint = 2131820798;
        public static int search_history = 2131820799;
        public static int search_history_empty = 2131820800;
        public static int search_mode_extended = 2131820802;
        public static int search_mode_extended_desc = 2131820803;
        public static int search_mode_normal = 2131820804;
        public static int search_mode_normal_desc = 2131820805;
        public static int search_mode_regex = 2131820806;
        public static int search_mode_regex_desc = 2131820807;
        public static int search_no_results = 2131820808;
        public static int search_recent_hint = 2131820809;
        public static int selection_find = 2131820813;
        public static int selection_save_snippet = 2131820814;
        public static int selection_share = 2131820815;
        public static int selection_web_search = 2131820816;
        public static int share_file = 2131820817;
        public static int snip_css = 2131820820;
        public static int snip_html5 = 2131820821;
        public static int snip_json = 2131820822;
        public static int snip_php = 2131820823;
        public static int snippet_added = 2131820824;
        public static int snippet_content_hint = 2131820825;
        public static int snippet_content_required = 2131820826;
        public static int snippet_deleted = 2131820827;
        public static int snippet_limit_reached = 2131820828;
        public static int snippet_name_hint = 2131820829;
        public static int snippet_name_required = 2131820830;
        public static int snippet_replaced = 2131820831;
        public static int snippets = 2131820832;
        public static int stats_avg_line_length = 2131820833;
        public static int stats_chars = 2131820834;
        public static int stats_empty_lines = 2131820835;
        public static int stats_encoding = 2131820836;
        public static int stats_language = 2131820837;
        public static int stats_lines = 2131820838;
        public static int stats_max_line_length = 2131820839;
        public static int stats_size = 2131820840;
        public static int stats_spaces = 2131820841;
        public static int stats_tabs = 2131820842;
        public static int stats_words = 2131820843;
        public static int status_chars = 2131820845;
        public static int status_line_col = 2131820846;
        public static int stream_unavailable = 2131820847;
        public static int support_error = 2131820848;
        public static int support_loading = 2131820849;
        public static int support_project = 2131820850;
        public static int support_purchase_cancelled = 2131820851;
        public static int support_thanks_message = 2131820852;
        public static int support_thanks_title = 2131820853;
        public static int support_unavailable = 2131820854;
        public static int syntax_auto = 2131820855;
        public static int syntax_css = 2131820856;
        public static int syntax_csv = 2131820857;
        public static int syntax_html = 2131820858;
        public static int syntax_js = 2131820859;
        public static int syntax_json = 2131820860;
        public static int syntax_language = 2131820861;
        public static int syntax_markdown = 2131820862;
        public static int syntax_none = 2131820863;
        public static int syntax_php = 2131820864;
        public static int syntax_python = 2131820865;
        public static int syntax_sql = 2131820866;
        public static int syntax_xml = 2131820867;
        public static int syntax_yaml = 2131820868;
        public static int tab = 2131820869;
        public static int toggle_bookmark = 2131820870;
        public static int toggle_theme = 2131820871;
        public static int undo = 2131820872;
        public static int untitled_tab = 2131820873;
        public static int web_search_url = 2131820874;
        public static int word_wrap = 2131820875;
        public static int word_wrap_off = 2131820876;
        public static int word_wrap_on = 2131820877;
    }

    public static final class style {
        private style() {}

        public static int Theme_Notepad = 2131886708;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int file_paths = 2132017154;
    }
}
