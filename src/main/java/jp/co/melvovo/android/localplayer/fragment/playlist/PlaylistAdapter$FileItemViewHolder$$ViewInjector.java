/*
 * Looks up the icon, name and contents views by id in the source through the Finder and stores
 * them on a file-row holder; reset sets all three to null so the holder drops its view references.
 */
package jp.co.melvovo.android.localplayer.fragment.playlist;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import jp.co.melvovo.android.localplayer.free.R;

public class PlaylistAdapter$FileItemViewHolder$$ViewInjector {
    public static void inject(Finder finder, PlaylistAdapter.FileItemViewHolder target, Object source) {
        // Each lookup is required, and the quoted text is only the label used to name the field
        // when its view is absent.
        target.icon = (ImageView) finder.findRequiredView(source, R.id.imageIcon, "field 'imageIcon'");
        target.name = (TextView) finder.findRequiredView(source, R.id.textName, "field 'textName'");
        target.contents = (TextView) finder.findRequiredView(source, R.id.textContents, "field 'textContents'");
    }

    public static void reset(PlaylistAdapter.FileItemViewHolder target) {
        target.icon = null;
        target.name = null;
        target.contents = null;
    }
}
