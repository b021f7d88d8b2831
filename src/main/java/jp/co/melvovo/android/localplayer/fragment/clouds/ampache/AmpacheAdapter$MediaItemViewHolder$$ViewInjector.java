/*
 * Fills the nine view fields of a media-row holder by looking each id up in a source view and
 * casting it to the field's type, and reset clears all nine. Each lookup is required, so a layout
 * missing any of these ids fails binding instead of leaving a null field.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.ampache;

import android.view.View;

import butterknife.ButterKnife;

import jp.co.melvovo.android.localplayer.free.R;

public class AmpacheAdapter$MediaItemViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final jp.co.melvovo.android.localplayer.fragment.clouds.ampache.AmpacheAdapter.MediaItemViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.textTitle, "field 'textTitle'");
    target.textTitle = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.textContents, "field 'textContents'");
    target.textContents = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.textDuration, "field 'textDuration'");
    target.textDuration = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.imageCacheState, "field 'imageCacheState'");
    target.imageCacheState = (android.widget.ImageView) view;
    // The field name differs from the id here; the description string names the field, so a
    // failure message points at mBarVisualizerView.
    view = finder.findRequiredView(source, R.id.viewBarVisualization, "field 'mBarVisualizerView'");
    target.mBarVisualizerView = (jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView) view;
    view = finder.findRequiredView(source, R.id.imageView, "field 'mImageView'");
    target.mImageView = (android.widget.ImageView) view;
    // mImageLoading and mTextSubLayout are plain View fields, so any view type with these ids
    // satisfies the cast.
    view = finder.findRequiredView(source, R.id.imageLoading, "field 'mImageLoading'");
    target.mImageLoading = (android.view.View) view;
    view = finder.findRequiredView(source, R.id.textSubLayout, "field 'mTextSubLayout'");
    target.mTextSubLayout = (android.view.View) view;
    view = finder.findRequiredView(source, R.id.ratingBar, "field 'mRatingBar'");
    target.mRatingBar = (android.widget.RatingBar) view;
  }

  /**
   * Sets every field that inject assigned back to null, so the holder keeps no reference to the
   * row's views afterwards.
   */
  public static void reset(jp.co.melvovo.android.localplayer.fragment.clouds.ampache.AmpacheAdapter.MediaItemViewHolder target) {
    target.textTitle = null;
    target.textContents = null;
    target.textDuration = null;
    target.imageCacheState = null;
    target.mBarVisualizerView = null;
    target.mImageView = null;
    target.mImageLoading = null;
    target.mTextSubLayout = null;
    target.mRatingBar = null;
  }
}
