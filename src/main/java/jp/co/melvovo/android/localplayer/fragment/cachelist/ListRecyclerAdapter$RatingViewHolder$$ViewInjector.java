/*
 * Finds the rating bar of a rating header row by id and stores it in the holder; reset clears that
 * single reference.
 */
package jp.co.melvovo.android.localplayer.fragment.cachelist;

import android.widget.RatingBar;

import butterknife.ButterKnife.Finder;

import jp.co.melvovo.android.localplayer.free.R;

public class ListRecyclerAdapter$RatingViewHolder$$ViewInjector {
  public static void inject(Finder finder, final ListRecyclerAdapter.RatingViewHolder target, Object source) {
    target.ratingBar1 = (RatingBar) finder.findRequiredView(source, R.id.ratingBar1, "field 'ratingBar1'");
  }

  public static void reset(ListRecyclerAdapter.RatingViewHolder target) {
    target.ratingBar1 = null;
  }
}
