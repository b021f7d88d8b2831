/*
 * Looks up the icon, name and contents views of a file-row holder by id in a source view and
 * stores them in the holder's fields; reset nulls the same three fields so the holder drops its
 * view references.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.ampache;

import android.view.View;

import butterknife.ButterKnife;

import jp.co.melvovo.android.localplayer.free.R;

public class AmpacheAdapter$FileItemViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final jp.co.melvovo.android.localplayer.fragment.clouds.ampache.AmpacheAdapter.FileItemViewHolder target, Object source) {
    View view;
    // findRequiredView fails with the given field description if the id is absent from the source.
    view = finder.findRequiredView(source, R.id.imageIcon, "field 'imageIcon'");
    target.imageIcon = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.textName, "field 'textName'");
    target.textName = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.textContents, "field 'textContents'");
    target.textContents = (android.widget.TextView) view;
  }

  public static void reset(jp.co.melvovo.android.localplayer.fragment.clouds.ampache.AmpacheAdapter.FileItemViewHolder target) {
    target.imageIcon = null;
    target.textName = null;
    target.textContents = null;
  }
}
