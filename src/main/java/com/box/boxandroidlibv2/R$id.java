package com.box.boxandroidlibv2;

/**
 * View IDs for finding widgets in inflated layouts. Each value must stay distinct, because a
 * lookup returns the first view carrying the ID.
 */
public final class R$id {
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
