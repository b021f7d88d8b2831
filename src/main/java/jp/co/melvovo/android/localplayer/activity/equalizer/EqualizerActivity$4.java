package jp.co.melvovo.android.localplayer.activity.equalizer;

import android.widget.TextView;

import com.triggertrap.seekarc.SeekArc;

import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.service.ServiceHolder;

/**
 * Bass boost arc listener. The label updates while dragging; the strength is written and the
 * effects saved with 0 only when the touch ends.
 */
class EqualizerActivity$4 extends EqualizerActivity$MyOnSeekArcChangeListener {
  final EqualizerActivity activity;

  EqualizerActivity$4(EqualizerActivity activity) {
    super(activity);
    this.activity = activity;
  }

  @Override
  public void onProgressChanged(SeekArc seekArc, int value, boolean fromUser) {
    super.onProgressChanged(seekArc, value, fromUser);
    TextView textBassBoost = ((TextView) this.activity.findViewById(R.id.textBassBoost));
    try {
      textBassBoost.setText(Integer.toString(this.progress));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onStopTrackingTouch(SeekArc seekArc) {
    // Taken from the parent listener's progress field rather than read from seekArc.
    int progress = this.progress;
    ServiceHolder holder = this.activity.serviceHolder;
    if (holder != null) {
      try {
        holder.setBassBoostStrength(progress);
        this.activity.updateBassBoostUi();
        holder.saveEffects(0);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
