/*
 * Binds the three views of a file or folder row onto a FileItemViewHolder by resource id; reset
 * nulls those same fields so the holder drops its references to the row's views.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.dropbox;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import jp.co.melvovo.android.localplayer.free.R;

public class DropboxAdapter$FileItemViewHolder$$ViewInjector
{
    /**
     * Each lookup goes through Finder.findRequiredView with a field description, so a row layout
     * given as source must contain imageIcon, textName and textContents.
     */
    public static void inject(Finder finder, final jp.co.melvovo.android.localplayer.fragment.clouds.dropbox.DropboxAdapter.FileItemViewHolder target, Object source)
    {
        target.imageIcon = (ImageView) finder.findRequiredView(source, R.id.imageIcon, "field 'imageIcon'");
        target.textName = (TextView) finder.findRequiredView(source, R.id.textName, "field 'textName'");
        target.textContents = (TextView) finder.findRequiredView(source, R.id.textContents, "field 'textContents'");
    }

    public static void reset(jp.co.melvovo.android.localplayer.fragment.clouds.dropbox.DropboxAdapter.FileItemViewHolder target)
    {
        target.imageIcon = null;
        target.textName = null;
        target.textContents = null;
    }
}
