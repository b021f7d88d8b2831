/*
 * Binds a header row's two views: inject finds the required views with ids textName and imageIcon
 * in the source and casts them into the holder's TextView and ImageView fields; reset sets both
 * fields back to null.
 */
package jp.co.melvovo.android.localplayer.core.adapter;

import android.view.View;

import jp.co.melvovo.android.localplayer.free.R;

public class BaseRecyclerViewAdapter$HeaderViewHolder$$ViewInjector {
  public static void inject(final butterknife.ButterKnife.Finder finder, final jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter.HeaderViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.textName, "field 'textName'");
    target.textName = (android.widget.TextView) view;

    view = finder.findRequiredView(source, R.id.imageIcon, "field 'imageIcon'");
    target.imageIcon = (android.widget.ImageView) view;
  }

  public static void reset(jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter.HeaderViewHolder target) {
    target.textName = null;
    target.imageIcon = null;
  }
}
