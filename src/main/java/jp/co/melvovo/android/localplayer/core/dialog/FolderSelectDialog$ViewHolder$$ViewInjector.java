/*
 * Binds the three row views of a FolderSelectDialog.ViewHolder by id with ButterKnife and clears
 * them again on reset.
 */
package jp.co.melvovo.android.localplayer.core.dialog;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.melvovo.android.localplayer.free.R;

public class FolderSelectDialog$ViewHolder$$ViewInjector {
  /**
   * Each lookup uses findRequiredView, so an absent id fails with the quoted field name, and the
   * cast fails if the layout holds a view of another class.
   */
  public static void inject(ButterKnife.Finder finder, final FolderSelectDialog.ViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.imageIcon, "field 'imageIcon'");
    target.imageIcon = (ImageView) view;
    view = finder.findRequiredView(source, R.id.textName, "field 'textName'");
    target.textName = (TextView) view;
    view = finder.findRequiredView(source, R.id.checkBox, "field 'checkBox'");
    target.checkBox = (CheckBox) view;
  }

  /**
   * Nulls the three fields so the holder no longer refers to the row's views.
   */
  public static void reset(FolderSelectDialog.ViewHolder target) {
    target.imageIcon = null;
    target.textName = null;
    target.checkBox = null;
  }
}
