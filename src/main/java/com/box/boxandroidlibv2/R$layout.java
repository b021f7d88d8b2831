package com.box.boxandroidlibv2;

/**
 * Layout resource IDs for inflation. They run consecutively in name order, 2130903076 to
 * 2130903085. An ID with no matching layout fails when inflated.
 */
public final class R$layout {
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
