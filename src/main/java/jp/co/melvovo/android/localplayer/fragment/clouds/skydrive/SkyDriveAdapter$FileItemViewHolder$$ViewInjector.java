/*
 * Connects a file or folder row's three child views to a FileItemViewHolder. inject looks each
 * view up in source by resource id through ButterKnife's Finder and casts it to its field's type.
 * reset sets the same three fields back to null, so the holder no longer refers to those views.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.skydrive;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import jp.co.melvovo.android.localplayer.free.R;

public class SkyDriveAdapter$FileItemViewHolder$$ViewInjector {
  public static void inject(Finder finder, final jp.co.melvovo.android.localplayer.fragment.clouds.skydrive.SkyDriveAdapter.FileItemViewHolder target, Object source) {
    View view;
    // findRequiredView fails when the id is absent rather than leaving the field null; the quoted
    // text names the field in that failure message.
    view = finder.findRequiredView(source, R.id.imageIcon, "field 'imageIcon'");
    target.imageIcon = (ImageView) view;
    view = finder.findRequiredView(source, R.id.textName, "field 'textName'");
    target.textName = (TextView) view;
    view = finder.findRequiredView(source, R.id.textContents, "field 'textContents'");
    target.textContents = (TextView) view;
  }

  public static void reset(jp.co.melvovo.android.localplayer.fragment.clouds.skydrive.SkyDriveAdapter.FileItemViewHolder target) {
    target.imageIcon = null;
    target.textName = null;
    target.textContents = null;
  }
}
