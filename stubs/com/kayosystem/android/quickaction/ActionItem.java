// A stand-in for kayosystem's quick action ActionItem, written from the app's calls: one entry of a QuickAction popup.
package com.kayosystem.android.quickaction;

import android.graphics.drawable.Drawable;

public class ActionItem {
    final int actionId;
    final String title;
    final Drawable icon;

    public ActionItem(int actionId, String title, Drawable icon) {
        this.actionId = actionId;
        this.title = title;
        this.icon = icon;
    }
}
