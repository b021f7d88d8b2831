package jp.co.melvovo.android.localplayer.activity.equalizer;

import com.triggertrap.seekarc.SeekArc;

/**
 * Base of the arc listeners: keeps the arc's last progress in progress for the subclasses.
 */
class EqualizerActivity$MyOnSeekArcChangeListener implements SeekArc.OnSeekArcChangeListener {
  final EqualizerActivity activity;
  int progress;

  EqualizerActivity$MyOnSeekArcChangeListener(EqualizerActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onProgressChanged(SeekArc seekArc, int value, boolean fromUser) {
    progress = value;
  }

  @Override
  public void onStartTrackingTouch(SeekArc seekArc) {
  }

  @Override
  public void onStopTrackingTouch(SeekArc seekArc) {
  }
}
