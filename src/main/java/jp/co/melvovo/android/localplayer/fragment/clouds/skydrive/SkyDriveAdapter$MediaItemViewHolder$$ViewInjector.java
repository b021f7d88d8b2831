/*
 * Connects the seven child views of a media row to a MediaItemViewHolder. inject looks each one up
 * in source by resource id and assigns it straight to the holder's package-private field. reset
 * nulls the same seven fields so the holder drops its view references. Some ids differ from their
 * field names, so each id has to stay paired with the field it fills. One example is
 * viewBarVisualization, which fills mBarVisualizerView.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.skydrive;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;
import jp.co.melvovo.android.localplayer.free.R;

public class SkyDriveAdapter$MediaItemViewHolder$$ViewInjector {
  public static void inject(Finder finder, final jp.co.melvovo.android.localplayer.fragment.clouds.skydrive.SkyDriveAdapter.MediaItemViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.textTitle, "field 'textTitle'");
    target.textTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.textContents, "field 'textContents'");
    target.textContents = (TextView) view;
    view = finder.findRequiredView(source, R.id.textDuration, "field 'textDuration'");
    target.textDuration = (TextView) view;
    view = finder.findRequiredView(source, R.id.imageCacheState, "field 'imageCacheState'");
    target.imageCacheState = (ImageView) view;
    // The quoted text uses the field name, not the id, because it only labels the failure message
    // when the view is missing.
    view = finder.findRequiredView(source, R.id.viewBarVisualization, "field 'mBarVisualizerView'");
    target.mBarVisualizerView = (BarVisualizationView) view;
    view = finder.findRequiredView(source, R.id.imageView, "field 'mImageView'");
    target.mImageView = (ImageView) view;
    // mTextSubLayout is a plain View, so no cast is needed; any layout type at this id is
    // accepted.
    view = finder.findRequiredView(source, R.id.textSubLayout, "field 'mTextSubLayout'");
    target.mTextSubLayout = view;
  }

  public static void reset(jp.co.melvovo.android.localplayer.fragment.clouds.skydrive.SkyDriveAdapter.MediaItemViewHolder target) {
    target.textTitle = null;
    target.textContents = null;
    target.textDuration = null;
    target.imageCacheState = null;
    target.mBarVisualizerView = null;
    target.mImageView = null;
    target.mTextSubLayout = null;
  }
}
