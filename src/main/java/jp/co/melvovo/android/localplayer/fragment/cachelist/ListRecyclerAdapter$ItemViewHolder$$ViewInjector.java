/*
 * Finds the nine views of a list item row by resource id in the source, casts each to its widget
 * type and stores it in the holder's fields. reset later sets every field back to null.
 */
package jp.co.melvovo.android.localplayer.fragment.cachelist;

import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;
import jp.co.melvovo.android.localplayer.free.R;

public class ListRecyclerAdapter$ItemViewHolder$$ViewInjector {
  public static void inject(Finder finder, final ListRecyclerAdapter.ItemViewHolder target, Object source) {
    target.textTitle = (TextView) finder.findRequiredView(source, R.id.textTitle, "field 'textTitle'");
    target.textContents = (TextView) finder.findRequiredView(source, R.id.textContents, "field 'textContents'");
    target.textDuration = (TextView) finder.findRequiredView(source, R.id.textDuration, "field 'textDuration'");
    target.imageCacheState = (ImageView) finder.findRequiredView(source, R.id.imageCacheState, "field 'imageCacheState'");
    // The id here is viewBarVisualization while the field is mBarVisualizerView, and the
    // description string passed for errors names the field, not the id.
    target.mBarVisualizerView = (BarVisualizationView) finder.findRequiredView(source, R.id.viewBarVisualization, "field 'mBarVisualizerView'");
    target.mImageView = (ImageView) finder.findRequiredView(source, R.id.imageView, "field 'mImageView'");
    // The loading indicator and the sub layout are stored as plain View, so no cast is applied to
    // them.
    target.mImageLoading = finder.findRequiredView(source, R.id.imageLoading, "field 'mImageLoading'");
    target.mTextSubLayout = finder.findRequiredView(source, R.id.textSubLayout, "field 'mTextSubLayout'");
    target.ratingBar = (RatingBar) finder.findRequiredView(source, R.id.ratingBar, "field 'ratingBar'");
  }

  public static void reset(ListRecyclerAdapter.ItemViewHolder target) {
    target.textTitle = null;
    target.textContents = null;
    target.textDuration = null;
    target.imageCacheState = null;
    target.mBarVisualizerView = null;
    target.mImageView = null;
    target.mImageLoading = null;
    target.mTextSubLayout = null;
    target.ratingBar = null;
  }
}
