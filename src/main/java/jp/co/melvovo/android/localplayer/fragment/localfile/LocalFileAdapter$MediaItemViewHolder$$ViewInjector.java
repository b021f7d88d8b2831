/*
 * Binds the seven view fields of a track row's MediaItemViewHolder to views in the
 * select_mediafile_item layout, and nulls them all in reset. Every lookup is required, so that
 * layout must carry each of these ids.
 */
package jp.co.melvovo.android.localplayer.fragment.localfile;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;
import jp.co.melvovo.android.localplayer.free.R;

public class LocalFileAdapter$MediaItemViewHolder$$ViewInjector {
    public static void inject(Finder finder, LocalFileAdapter.MediaItemViewHolder target, Object source) {
        target.title = (TextView)finder.findRequiredView(source, R.id.textTitle, "field 'textTitle'");
        target.contents = (TextView)finder.findRequiredView(source, R.id.textContents, "field 'textContents'");
        target.duration = (TextView)finder.findRequiredView(source, R.id.textDuration, "field 'textDuration'");
        target.cacheState = (ImageView)finder.findRequiredView(source, R.id.imageCacheState, "field 'imageCacheState'");
        // The description string only labels the error raised when the view is missing; it has no
        // effect on which field is set.
        target.visualization = (BarVisualizationView)finder.findRequiredView(source, R.id.viewBarVisualization, "field 'mBarVisualizerView'");
        target.imageView = (ImageView)finder.findRequiredView(source, R.id.imageView, "field 'mImageView'");
        // subLayout stays a plain View, with no cast, since the adapter only toggles its
        // visibility.
        target.subLayout = finder.findRequiredView(source, R.id.textSubLayout, "field 'mTextSubLayout'");
    }
    public static void reset(LocalFileAdapter.MediaItemViewHolder target) {
        target.title = null;
        target.contents = null;
        target.duration = null;
        target.cacheState = null;
        target.visualization =null;
        target.imageView = null;
        target.subLayout = null;
    }
}
