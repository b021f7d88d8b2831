package com.box.boxandroidlibv2;

/**
 * String resource IDs, resolved against the current locale when the text is loaded. Like the other
 * constants here, their values are inlined into callers.
 */
public final class R$string {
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
