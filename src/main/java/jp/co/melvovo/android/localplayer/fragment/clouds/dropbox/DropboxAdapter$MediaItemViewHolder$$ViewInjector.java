/*
 * Fills the seven view fields of a MediaItemViewHolder from a media row by resource id, and reset
 * sets every one of them back to null. inject and reset touch the same fields, so a field added to
 * the holder needs a line in both.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.dropbox;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;
import jp.co.melvovo.android.localplayer.free.R;

public class DropboxAdapter$MediaItemViewHolder$$ViewInjector
{
    /**
     * Every view is fetched with findRequiredView, so the source layout must hold all seven ids.
     * mTextSubLayout is kept as a plain View without a cast, because it is only shown or hidden.
     */
    public static void inject(Finder finder, final jp.co.melvovo.android.localplayer.fragment.clouds.dropbox.DropboxAdapter.MediaItemViewHolder target, Object source)
    {
        target.textTitle = (TextView) finder.findRequiredView(source, R.id.textTitle, "field 'textTitle'");
        target.textContents = (TextView) finder.findRequiredView(source, R.id.textContents, "field 'textContents'");
        target.textDuration = (TextView) finder.findRequiredView(source, R.id.textDuration, "field 'textDuration'");
        target.imageCacheState = (ImageView) finder.findRequiredView(source, R.id.imageCacheState, "field 'imageCacheState'");
        target.mBarVisualizerView = (BarVisualizationView) finder.findRequiredView(source, R.id.viewBarVisualization, "field 'mBarVisualizerView'");
        target.mImageView = (ImageView) finder.findRequiredView(source, R.id.imageView, "field 'mImageView'");
        target.mTextSubLayout = finder.findRequiredView(source, R.id.textSubLayout, "field 'mTextSubLayout'");
    }

    /**
     * After reset the holder's view fields are all null, so it must be injected again before it is
     * bound.
     */
    public static void reset(jp.co.melvovo.android.localplayer.fragment.clouds.dropbox.DropboxAdapter.MediaItemViewHolder target)
    {
        target.textTitle = null;
        target.textContents = null;
        target.textDuration = null;
        target.imageCacheState = null;
        target.mBarVisualizerView = null;
        target.mImageView = null;
        target.mTextSubLayout = null;
    }
}
