/*
 * Fills the header holder's add button, edit button and icon image with views found by id in the
 * given source, and findRequiredView fails if any is missing. reset sets those three fields to
 * null so the holder no longer refers to the views.
 */
package jp.co.melvovo.android.localplayer.fragment.cachelist;

import android.widget.Button;
import android.widget.ImageView;

import butterknife.ButterKnife.Finder;

import jp.co.melvovo.android.localplayer.free.R;

public class ListRecyclerAdapter$HeaderListViewHolder$$ViewInjector {
  public static void inject(Finder finder, final ListRecyclerAdapter.HeaderListViewHolder target, Object source) {
    target.buttonAdd = (Button) finder.findRequiredView(source, R.id.buttonAdd, "field 'buttonAdd'");
    target.buttonEdit = (Button) finder.findRequiredView(source, R.id.buttonEdit, "field 'buttonEdit'");
    target.imageIcon = (ImageView) finder.findRequiredView(source, R.id.imageIcon, "field 'imageIcon'");
  }

  public static void reset(ListRecyclerAdapter.HeaderListViewHolder target) {
    target.buttonAdd = null;
    target.buttonEdit = null;
    target.imageIcon = null;
  }
}
