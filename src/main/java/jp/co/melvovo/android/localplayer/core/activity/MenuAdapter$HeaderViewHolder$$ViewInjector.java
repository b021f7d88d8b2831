/*
 * Binds a drawer header row: finds the required textTitle view in source and stores it as the
 * holder's titleView; ButterKnife's required lookup fails when the view is absent. reset clears
 * the reference.
 */
package jp.co.melvovo.android.localplayer.core.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.melvovo.android.localplayer.free.R;

public class MenuAdapter$HeaderViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final MenuAdapter.HeaderViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.textTitle, "field 'textTitle'");
    target.titleView = (TextView)view;
  }

  public static void reset(MenuAdapter.HeaderViewHolder target) {
    target.titleView = null;
  }
}
