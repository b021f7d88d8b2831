/*
 * Fills the four view fields of an EditTagActivity.ViewHolder by looking up fixed ids in a source
 * view through ButterKnife's Finder, and clears them again on reset.
 */
package jp.co.melvovo.android.localplayer.activity.tagedit;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import jp.co.melvovo.android.localplayer.free.R;

public class EditTagActivity$ViewHolder$$ViewInjector {
  /**
   * findRequiredView fails when an id is absent, and the quoted text names the field in that
   * failure message.
   */
  public static void inject(Finder finder, final EditTagActivity.ViewHolder target, Object source) {
    target.imageIcon = (ImageView) finder.findRequiredView(source, R.id.imageIcon, "field 'imageIcon'");
    target.textTitle = (TextView) finder.findRequiredView(source, R.id.textTitle, "field 'textTitle'");
    target.textContents = (TextView) finder.findRequiredView(source, R.id.textContents, "field 'textContents'");
    target.textInfomation = (TextView) finder.findRequiredView(source, R.id.textInfomation, "field 'textInfomation'");
  }

  /**
   * Nulling the fields drops the holder's references to the row's views.
   */
  public static void reset(EditTagActivity.ViewHolder target) {
    target.imageIcon = null;
    target.textTitle = null;
    target.textContents = null;
    target.textInfomation = null;
  }
}
