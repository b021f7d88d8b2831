/*
 * Binds the icon and name views of an ImageFileSelectDialog.ViewHolder by id via ButterKnife;
 * reset clears both references.
 */
package jp.co.melvovo.android.localplayer.core.dialog;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.melvovo.android.localplayer.free.R;

public class ImageFileSelectDialog$ViewHolder$$ViewInjector {
  /**
   * A missing id fails in findRequiredView with the quoted field name; a view of another class
   * fails the cast.
   */
  public static void inject(ButterKnife.Finder finder, final ImageFileSelectDialog.ViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.imageIcon, "field 'imageIcon'");
    target.imageIcon = (ImageView) view;
    view = finder.findRequiredView(source, R.id.textName, "field 'textName'");
    target.textName = (TextView) view;
  }

  public static void reset(ImageFileSelectDialog.ViewHolder target) {
    target.imageIcon = null;
    target.textName = null;
  }
}
