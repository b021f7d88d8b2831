/*
 * Fills a media-row holder with its seven views: title, contents, duration, cache-state icon, bar
 * visualizer, thumbnail and sub-layout. Each is found by id through the Finder and cast to the
 * holder field's type, and reset nulls every one of them.
 */
package jp.co.melvovo.android.localplayer.fragment.playlist;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;
import jp.co.melvovo.android.localplayer.free.R;

public class PlaylistAdapter$MediaItemViewHolder$$ViewInjector {
    public static void inject(Finder finder, PlaylistAdapter.MediaItemViewHolder target, Object source) {
        target.title = (TextView) finder.findRequiredView(source, R.id.textTitle, "field 'textTitle'");
        target.contents = (TextView) finder.findRequiredView(source, R.id.textContents, "field 'textContents'");
        target.duration = (TextView) finder.findRequiredView(source, R.id.textDuration, "field 'textDuration'");
        target.cacheState = (ImageView) finder.findRequiredView(source, R.id.imageCacheState, "field 'imageCacheState'");
        // The quoted labels here (mBarVisualizerView, mImageView, mTextSubLayout) differ from the
        // field names being assigned; they only label the lookup.
        target.barVisualization = (BarVisualizationView) finder.findRequiredView(source, R.id.viewBarVisualization, "field 'mBarVisualizerView'");
        target.imageView = (ImageView) finder.findRequiredView(source, R.id.imageView, "field 'mImageView'");
        // The sub-layout stays a plain View, so no cast is applied.
        target.subLayout = finder.findRequiredView(source, R.id.textSubLayout, "field 'mTextSubLayout'");
    }

    /**
     * Nulls every field that inject set, so the holder keeps no reference to the row's views.
     */
    public static void reset(PlaylistAdapter.MediaItemViewHolder target) {
        target.title = null;
        target.contents = null;
        target.duration = null;
        target.cacheState = null;
        target.barVisualization = null;
        target.imageView = null;
        target.subLayout = null;
    }
}
