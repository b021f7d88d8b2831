/*
 * Binds the two row views of the .index picker's ViewHolder from a layout by id and later clears
 * them. inject must run before the holder's fields are read, and reset drops those view
 * references.
 */
package jp.co.melvovo.android.localplayer.core.dialog;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.melvovo.android.localplayer.free.R;

public class IndexFileSelectDialog$ViewHolder$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final IndexFileSelectDialog.ViewHolder target, Object source) {
        target.imageIcon = (ImageView) finder.findRequiredView(source, R.id.imageIcon, "field 'imageIcon'");
        target.textName = (TextView) finder.findRequiredView(source, R.id.textName, "field 'textName'");
    }

    public static void reset(IndexFileSelectDialog.ViewHolder target) {
        target.imageIcon = null;
        target.textName = null;
    }
}
