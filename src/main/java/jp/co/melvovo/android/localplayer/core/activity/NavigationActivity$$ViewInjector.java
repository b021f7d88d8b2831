/*
 * Binds the activity's drawer layout: inject finds the required view with id drawer_layout in the
 * source and casts it into the target's drawerLayout field, and reset sets that field back to
 * null.
 */
package jp.co.melvovo.android.localplayer.core.activity;

import android.view.View;

import jp.co.melvovo.android.localplayer.free.R;

public class NavigationActivity$$ViewInjector {
  public static void inject(final butterknife.ButterKnife.Finder finder, final jp.co.melvovo.android.localplayer.core.activity.NavigationActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.drawer_layout, "field 'mDrawerLayout'");
    target.drawerLayout = (android.support.v4.widget.DrawerLayout) view;
  }

  public static void reset(jp.co.melvovo.android.localplayer.core.activity.NavigationActivity target) {
    target.drawerLayout = null;
  }
}
