/*
 * Binds an index row's title: inject finds the required view with id textTitle in the source and
 * stores it, cast to TextView, in the holder's textTitle field, and reset sets that field back to
 * null.
 */
package jp.co.melvovo.android.localplayer.core.adapter;

import android.view.View;

import jp.co.melvovo.android.localplayer.free.R;

public class BaseRecyclerViewAdapter$IndexViewHolder$$ViewInjector {
  public static void inject(final butterknife.ButterKnife.Finder finder, final jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter.IndexViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.textTitle, "field 'textTitle'");
    target.textTitle = (android.widget.TextView) view;
  }

  public static void reset(jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter.IndexViewHolder target) {
    target.textTitle = null;
  }
}
