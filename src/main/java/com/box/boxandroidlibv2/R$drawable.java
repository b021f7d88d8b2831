package com.box.boxandroidlibv2;

/**
 * Drawable resource IDs for looking up images and selectors from the packaged resources. These are
 * static final ints, so their values are copied into every using class at compile time. A changed
 * value only reaches callers that are rebuilt.
 */
public final class R$drawable {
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
