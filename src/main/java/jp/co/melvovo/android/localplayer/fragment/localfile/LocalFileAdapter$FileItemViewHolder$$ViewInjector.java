/*
 * Fills the icon, name and contents fields of a folder or file row's FileItemViewHolder from views
 * found by id in the source. reset nulls those fields again.
 */
package jp.co.melvovo.android.localplayer.fragment.localfile;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import jp.co.melvovo.android.localplayer.free.R;

public class LocalFileAdapter$FileItemViewHolder$$ViewInjector {
    public static void inject(Finder finder, LocalFileAdapter.FileItemViewHolder target, Object source) {
        // findRequiredView fails when the id is absent from the layout, so a layout without
        // imageIcon breaks when the holder is created rather than when it is bound.
        target.icon = (ImageView)finder.findRequiredView(source, R.id.imageIcon, "field 'imageIcon'");
        target.name = (TextView)finder.findRequiredView(source, R.id.textName, "field 'textName'");
        target.contents = (TextView)finder.findRequiredView(source, R.id.textContents, "field 'textContents'");
    }
    public static void reset(LocalFileAdapter.FileItemViewHolder target) {
        target.icon = null;
        target.name = null;
        target.contents = null;
    }
}
