/*
 * Binds each view field of a play-order row holder to the child view with the matching resource id
 * under the given source, and clears those fields again. inject looks up each id through the
 * Finder as a required view and casts it to the field's type, and reset sets the same eight fields
 * back to null so the holder stops referring to the row's views.
 */
package jp.co.melvovo.android.localplayer.fragment.playorder;

import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;
import jp.co.melvovo.android.localplayer.free.R;

public class PlayOrderAdapter$ViewHolder$$ViewInjector {
  public static void inject(Finder finder, final PlayOrderAdapter.ViewHolder target, Object source) {
    View view;
    // The description string names the target field, so the Finder can say which binding failed
    // when a required view is absent.
    view = finder.findRequiredView(source, R.id.textTitle, "field 'textTitle'");
    target.textTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.textContents, "field 'textContents'");
    target.textContents = (TextView) view;
    view = finder.findRequiredView(source, R.id.textDuration, "field 'textDuration'");
    target.textDuration = (TextView) view;
    view = finder.findRequiredView(source, R.id.imageCacheState, "field 'imageCacheState'");
    target.imageCacheState = (ImageView) view;
    // This field's name differs from its id, and the description follows the field name.
    view = finder.findRequiredView(source, R.id.viewBarVisualization, "field 'mBarVisualizerView'");
    target.mBarVisualizerView = (BarVisualizationView) view;
    view = finder.findRequiredView(source, R.id.imageAlbumArt, "field 'mAlbumArtImage'");
    target.mAlbumArtImage = (ImageView) view;
    view = finder.findRequiredView(source, R.id.imageLoading, "field 'mImageLoading'");
    target.mImageLoading = (View) view;
    view = finder.findRequiredView(source, R.id.ratingBar, "field 'ratingBar'");
    target.ratingBar = (RatingBar) view;
  }

  public static void reset(PlayOrderAdapter.ViewHolder target) {
    target.textTitle = null;
    target.textContents = null;
    target.textDuration = null;
    target.imageCacheState = null;
    target.mBarVisualizerView = null;
    target.mAlbumArtImage = null;
    target.mImageLoading = null;
    target.ratingBar = null;
  }
}
