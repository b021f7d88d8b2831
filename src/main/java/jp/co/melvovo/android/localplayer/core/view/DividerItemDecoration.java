package jp.co.melvovo.android.localplayer.core.view;

import android.content.Context;

/**
 * A thin line between list rows, as the support library draws it.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
