package com.box.boxandroidlibv2;

/**
 * A single style ID; its value is inlined into callers like the rest.
 */
public final class R$style {
    public static final int Theme_Boxandroidlibv2_DialogNoTitle = 2131689678;
}
