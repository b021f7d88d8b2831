/*
 * Looks up the seven views of a track row by their layout ids and stores them in the holder's
 * fields; reset sets the same seven fields back to null. BoxAdapter then sets the title, cache
 * state, artwork and visualizer through these fields.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.box;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;
import jp.co.melvovo.android.localplayer.free.R;

public class BoxAdapter$MediaItemViewHolder$$ViewInjector {
    public static void inject(Finder finder, final BoxAdapter.MediaItemViewHolder target, Object source) {
        target.titleView = (TextView) finder.findRequiredView(source, R.id.textTitle, "field 'textTitle'");
        target.contentsView = (TextView) finder.findRequiredView(source, R.id.textContents, "field 'textContents'");
        target.durationView = (TextView) finder.findRequiredView(source, R.id.textDuration, "field 'textDuration'");
        target.cacheStateView = (ImageView) finder.findRequiredView(source, R.id.imageCacheState, "field 'imageCacheState'");
        // This visualizer is the view handed to the fragment when the row shows the current track.
        target.visualizationView = (BarVisualizationView) finder.findRequiredView(source, R.id.viewBarVisualization, "field 'mBarVisualizerView'");
        target.imageView = (ImageView) finder.findRequiredView(source, R.id.imageView, "field 'mImageView'");
        // Kept as a plain View because the adapter only changes its visibility.
        target.subLayout = (View) finder.findRequiredView(source, R.id.textSubLayout, "field 'mTextSubLayout'");
    }

    public static void reset(BoxAdapter.MediaItemViewHolder target) {
        target.titleView = null;
        target.contentsView = null;
        target.durationView = null;
        target.cacheStateView = null;
        target.visualizationView = null;
        target.imageView = null;
        target.subLayout = null;
    }
}
