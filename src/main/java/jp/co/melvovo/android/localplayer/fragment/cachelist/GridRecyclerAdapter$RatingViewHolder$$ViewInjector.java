/*
 * Fills the single ratingBar1 field of a GridRecyclerAdapter.RatingViewHolder from its row view,
 * and reset sets it back to null.
 */
package jp.co.melvovo.android.localplayer.fragment.cachelist;

import android.view.View;
import android.widget.RatingBar;

import butterknife.ButterKnife.Finder;

import jp.co.melvovo.android.localplayer.free.R;

public class GridRecyclerAdapter$RatingViewHolder$$ViewInjector {
  /**
   * Reached through ButterKnife.inject in RatingViewHolder's constructor.
   */
  public static void inject(Finder finder, final GridRecyclerAdapter.RatingViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ratingBar1, "field 'ratingBar1'");
    target.ratingBar1 = (RatingBar) view;
  }

  public static void reset(GridRecyclerAdapter.RatingViewHolder target) {
    target.ratingBar1 = null;
  }
}
