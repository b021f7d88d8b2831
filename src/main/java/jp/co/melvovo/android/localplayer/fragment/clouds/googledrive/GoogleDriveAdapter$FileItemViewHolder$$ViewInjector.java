/*
 * Assigns the three view fields of GoogleDriveAdapter.FileItemViewHolder from the inflated row by
 * id and nulls them again; ButterKnife.inject in the holder's constructor reaches inject, and each
 * lookup carries a field description used when the id is not found.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.googledrive;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import jp.co.melvovo.android.localplayer.free.R;

public class GoogleDriveAdapter$FileItemViewHolder$$ViewInjector
{
  public static void inject(Finder finder, GoogleDriveAdapter.FileItemViewHolder target, Object source)
  {
    target.imageIcon = ((ImageView)finder.findRequiredView(source, R.id.imageIcon, "field 'imageIcon'"));
    target.textName = ((TextView)finder.findRequiredView(source, R.id.textName, "field 'textName'"));
    target.textContents = ((TextView)finder.findRequiredView(source, R.id.textContents, "field 'textContents'"));
  }

  public static void reset(GoogleDriveAdapter.FileItemViewHolder target)
  {
    target.imageIcon = null;
    target.textName = null;
    target.textContents = null;
  }
}
