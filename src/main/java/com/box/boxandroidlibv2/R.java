package com.box.boxandroidlibv2;

public final class R {
    /**
     * Drawable resource IDs for looking up images and selectors from the packaged resources. These are
     * static final ints, so their values are copied into every using class at compile time. A changed
     * value only reaches callers that are rebuilt.
     */
    public static final class drawable {
        /**
         * Values go up by one in name order, from 2130837565 here to 2130837589 on the last entry.
         */
        public static final int boxandroidlibv2_box_background_header = 2130837565;
        public static final int boxandroidlibv2_btn_bar_press = 2130837566;
        public static final int boxandroidlibv2_btn_bar_selector = 2130837567;
        public static final int boxandroidlibv2_btn_bar_white = 2130837568;
        public static final int boxandroidlibv2_btn_cta_blue = 2130837569;
        public static final int boxandroidlibv2_btn_cta_blue_press = 2130837570;
        public static final int boxandroidlibv2_btn_cta_states = 2130837571;
        public static final int boxandroidlibv2_btn_round_blue = 2130837572;
        public static final int boxandroidlibv2_btn_round_blue_press = 2130837573;
        public static final int boxandroidlibv2_btn_toggle_round_blue_states = 2130837574;
        public static final int boxandroidlibv2_dialog_warning = 2130837575;
        public static final int boxandroidlibv2_generic = 2130837576;
        public static final int boxandroidlibv2_ic_breadcrumb_arrow = 2130837577;
        public static final int boxandroidlibv2_ic_newfolder = 2130837578;
        public static final int boxandroidlibv2_ic_progress_spinner = 2130837579;
        public static final int boxandroidlibv2_icon_folder_personal = 2130837580;
        public static final int boxandroidlibv2_line_divider = 2130837581;
        public static final int boxandroidlibv2_list_item_divider = 2130837582;
        public static final int boxandroidlibv2_list_item_selector = 2130837583;
        public static final int boxandroidlibv2_list_selected_state = 2130837584;
        public static final int boxandroidlibv2_modal_divider = 2130837585;
        public static final int boxandroidlibv2_navigation_selector = 2130837586;
        public static final int boxandroidlibv2_progress_spinner = 2130837587;
        public static final int boxandroidlibv2_rectangle_light_blue = 2130837588;
        public static final int boxandroidlibv2_rectangle_light_grey = 2130837589;
    }

    /**
     * View IDs for finding widgets in inflated layouts. Each value must stay distinct, because a
     * lookup returns the first view carrying the ID.
     */
    public static final class id {
        public static final int PickerListView = 2131427494;
        public static final int boxItemMain = 2131427487;
        public static final int btnChoose = 2131427496;
        public static final int customTitle = 2131427492;
        public static final int folderChooserSpinner = 2131427493;
        public static final int icon = 2131427390;
        public static final int metaline = 2131427490;
        public static final int metaline_description = 2131427491;
        public static final int name = 2131427489;
        public static final int oauthview = 2131427462;
        public static final int password_edit = 2131427486;
        public static final int password_view = 2131427485;
        public static final int spinner = 2131427488;
        public static final int textView_navigationItem = 2131427497;
        public static final int transfersLayout = 2131427495;
        public static final int username_edit = 2131427484;
        public static final int username_view = 2131427483;
    }

    /**
     * Layout resource IDs for inflation. They run consecutively in name order, 2130903076 to
     * 2130903085. An ID with no matching layout fails when inflated.
     */
    public static final class layout {
        public static final int boxandroidlibv2_activity_oauth = 2130903076;
        public static final int boxandroidlibv2_alert_dialog_text_entry = 2130903077;
        public static final int boxandroidlibv2_box_folder_list_item = 2130903078;
        public static final int boxandroidlibv2_box_list_item = 2130903079;
        public static final int boxandroidlibv2_custom_title = 2130903080;
        public static final int boxandroidlibv2_layout_file_picker = 2130903081;
        public static final int boxandroidlibv2_layout_folder_picker = 2130903082;
        public static final int boxandroidlibv2_layout_picker = 2130903083;
        public static final int boxandroidlibv2_navigation_dropdown_item_folder = 2130903084;
        public static final int boxandroidlibv2_navigation_item_folder = 2130903085;
    }

    /**
     * String resource IDs, resolved against the current locale when the text is loaded. Like the other
     * constants here, their values are inlined into callers.
     */
    public static final class string {
        /**
         * Values run consecutively, 2131624030 to 2131624052, in name order. Capitalised names sort
         * before lowercase ones, so Authenticating through There come before alert_dialog_cancel.
         */
        public static final int boxandroidlibv2_Authenticating = 2131624030;
        public static final int boxandroidlibv2_Cancel = 2131624031;
        public static final int boxandroidlibv2_Continue = 2131624032;
        public static final int boxandroidlibv2_Create_folder = 2131624033;
        public static final int boxandroidlibv2_Go_back = 2131624034;
        public static final int boxandroidlibv2_Please_wait = 2131624035;
        public static final int boxandroidlibv2_Problem_fetching_folder = 2131624036;
        public static final int boxandroidlibv2_Security_Warning = 2131624037;
        public static final int boxandroidlibv2_Select = 2131624038;
        public static final int boxandroidlibv2_There_are_problems_with_the_security_certificate_for_this_site = 2131624039;
        public static final int boxandroidlibv2_alert_dialog_cancel = 2131624040;
        public static final int boxandroidlibv2_alert_dialog_ok = 2131624041;
        public static final int boxandroidlibv2_alert_dialog_password = 2131624042;
        public static final int boxandroidlibv2_alert_dialog_text_entry = 2131624043;
        public static final int boxandroidlibv2_alert_dialog_username = 2131624044;
        public static final int boxandroidlibv2_ssl_error_warning_DATE_INVALID = 2131624045;
        public static final int boxandroidlibv2_ssl_error_warning_EXPIRED = 2131624046;
        public static final int boxandroidlibv2_ssl_error_warning_ID_MISMATCH = 2131624047;
        public static final int boxandroidlibv2_ssl_error_warning_INVALID = 2131624048;
        public static final int boxandroidlibv2_ssl_error_warning_NOT_YET_VALID = 2131624049;
        public static final int boxandroidlibv2_ssl_error_warning_UNTRUSTED = 2131624050;
        public static final int boxandroidlibv2_ssl_should_not_proceed = 2131624051;
        public static final int boxandroidlibv2_title_activity_oauth = 2131624052;
    }

    /**
     * A single style ID; its value is inlined into callers like the rest.
     */
    public static final class style {
        public static final int Theme_Boxandroidlibv2_DialogNoTitle = 2131689678;
    }
}
