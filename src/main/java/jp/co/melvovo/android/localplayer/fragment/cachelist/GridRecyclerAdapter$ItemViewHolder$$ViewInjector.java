/*
 * Fills the view fields of a GridRecyclerAdapter.ItemViewHolder from its row view, one required
 * lookup per field by resource id, and reset sets the same six fields back to null.
 */
package jp.co.melvovo.android.localplayer.fragment.cachelist;

import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;
import jp.co.melvovo.android.localplayer.free.R;

public class GridRecyclerAdapter$ItemViewHolder$$ViewInjector {
  /**
   * ButterKnife.inject in ItemViewHolder's constructor leads here with the row view as source; the
   * quoted field name is the description findRequiredView puts in its error when an id is absent
   * from the layout.
   */
  public static void inject(Finder finder, final GridRecyclerAdapter.ItemViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.imageView, "field 'mAlbumArtImage'");
    target.mAlbumArtImage = (ImageView) view;
    view = finder.findRequiredView(source, R.id.textTitle, "field 'textTitle'");
    target.textTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.textDescription, "field 'textDescription'");
    target.textDescription = (TextView) view;
    view = finder.findRequiredView(source, R.id.viewBarVisualization, "field 'mBarVisualizerView'");
    target.mBarVisualizerView = (BarVisualizationView) view;
    view = finder.findRequiredView(source, R.id.ratingBar, "field 'ratingBar'");
    target.ratingBar = (RatingBar) view;
    view = finder.findRequiredView(source, R.id.buttonMore, "field 'buttonMore'");
    // buttonMore is declared as a plain View, so its lookup needs no cast.
    target.buttonMore = view;
  }

  /**
   * Drops all six view references held by the holder.
   */
  public static void reset(GridRecyclerAdapter.ItemViewHolder target) {
    target.mAlbumArtImage = null;
    target.textTitle = null;
    target.textDescription = null;
    target.mBarVisualizerView = null;
    target.ratingBar = null;
    target.buttonMore = null;
  }
}
