/*
 * Assigns the seven view fields of GoogleDriveAdapter.MediaItemViewHolder from a media row by id,
 * and reset nulls the same seven; ButterKnife.inject in the holder's constructor reaches inject.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.googledrive;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;
import jp.co.melvovo.android.localplayer.free.R;

public class GoogleDriveAdapter$MediaItemViewHolder$$ViewInjector
{
  public static void inject(Finder finder, GoogleDriveAdapter.MediaItemViewHolder target, Object source)
  {
    target.textTitle = ((TextView)finder.findRequiredView(source, R.id.textTitle, "field 'textTitle'"));
    target.textContents = ((TextView)finder.findRequiredView(source, R.id.textContents, "field 'textContents'"));
    target.textDuration = ((TextView)finder.findRequiredView(source, R.id.textDuration, "field 'textDuration'"));
    target.imageCacheState = ((ImageView)finder.findRequiredView(source, R.id.imageCacheState, "field 'imageCacheState'"));
    // The id viewBarVisualization differs from the field name mBarVisualizerView, so renaming
    // either the id or the field means changing this line as well.
    target.mBarVisualizerView = ((BarVisualizationView)finder.findRequiredView(source, R.id.viewBarVisualization, "field 'mBarVisualizerView'"));
    target.mImageView = ((ImageView)finder.findRequiredView(source, R.id.imageView, "field 'mImageView'"));
    // No cast here, matching the field's plain View type; the description string names the field
    // for the error when the id is missing.
    target.mTextSubLayout = finder.findRequiredView(source, R.id.textSubLayout, "field 'mTextSubLayout'");
  }

  public static void reset(GoogleDriveAdapter.MediaItemViewHolder target)
  {
    target.textTitle = null;
    target.textContents = null;
    target.textDuration = null;
    target.imageCacheState = null;
    target.mBarVisualizerView = null;
    target.mImageView = null;
    target.mTextSubLayout = null;
  }
}
