/*
 * Binds the three views of a folder or file row (icon, name and details text) to their layout ids
 * with ButterKnife lookups, and clears them again on reset.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.box;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import jp.co.melvovo.android.localplayer.free.R;

public class BoxAdapter$FileItemViewHolder$$ViewInjector {
    public static void inject(Finder finder, final BoxAdapter.FileItemViewHolder target, Object source) {
        target.iconView = (ImageView) finder.findRequiredView(source, R.id.imageIcon, "field 'imageIcon'");
        target.nameView = (TextView) finder.findRequiredView(source, R.id.textName, "field 'textName'");
        target.contentsView = (TextView) finder.findRequiredView(source, R.id.textContents, "field 'textContents'");
    }

    /**
     * Drops all three view references so the holder keeps no views once it is unbound.
     */
    public static void reset(BoxAdapter.FileItemViewHolder target) {
        target.iconView = null;
        target.nameView = null;
        target.contentsView = null;
    }
}
