/*
 * Binds a drawer item row: looks up the required imageIcon and textTitle views in source and
 * stores them as the holder's iconView and titleView, failing if either is absent. reset clears
 * both references.
 */
package jp.co.melvovo.android.localplayer.core.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.melvovo.android.localplayer.free.R;

public class MenuAdapter$MenuItemHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final MenuAdapter.MenuItemHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.imageIcon, "field 'imageIcon'");
    target.iconView = (ImageView)view;
    view = finder.findRequiredView(source, R.id.textTitle, "field 'textTitle'");
    target.titleView = (TextView)view;
  }

  public static void reset(MenuAdapter.MenuItemHolder target) {
    target.iconView = null;
    target.titleView = null;
  }
}
