package jp.co.melvovo.android.localplayer.activity.equalizer;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.service.ServiceHolder;

/**
 * Band seekbar listener. It uses the holder captured when refreshUi created it, not the activity's
 * current serviceHolder.
 */
class EqualizerActivity$6 implements SeekBar.OnSeekBarChangeListener {
  final EqualizerActivity activity;
  final ServiceHolder holder;

  EqualizerActivity$6(EqualizerActivity activity, ServiceHolder holder) {
    super();
    this.activity = activity;
    this.holder = holder;
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    try {
      int min = this.holder.getBandLevelRange()[0];
      int index = (Integer) seekBar.getTag();
      // Undoes the |min| shift. For example, with min -1500, progress 1200 gives -300, shown as
      // "-3dB". Integer division truncates toward zero, so -350 also shows "-3dB".
      short level = ((short) (seekBar.getProgress() - Math.abs(min)));
      ((TextView) ((View) this.activity.seekBarViews.get(index)).findViewById(R.id.textFreq)).setText(String.valueOf(level / 100) + "dB");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    try {
      int min = this.holder.getBandLevelRange()[0];
      int max = this.holder.getBandLevelRange()[1];
      int index = (Integer) seekBar.getTag();
      short level = ((short) (seekBar.getProgress() - Math.abs(min)));
      ((TextView) ((View) this.activity.seekBarViews.get(index)).findViewById(R.id.textFreq)).setText(String.valueOf(level / 100) + "dB");
      // The level reaches the service and is saved only on release; dragging only updates the
      // label.
      this.holder.setBandLevel(index, level);
      this.holder.saveEffects(0);
    } catch (Exception e) {
      e.printStackTrace();
    };
    // Any manual band change moves the spinner to the customize entry, which applies no preset.
    this.activity.equalizerSpinner.setSelection(0);
  }
}
