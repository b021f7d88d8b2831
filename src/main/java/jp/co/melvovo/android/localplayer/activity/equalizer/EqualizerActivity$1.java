package jp.co.melvovo.android.localplayer.activity.equalizer;

import android.os.Handler;
import android.os.Message;

/**
 * Code 104 redraws the meter. Codes 101, 102 and 103 all rebind the visualizer callback and rerun
 * the setup step without reloading values. Any other code does nothing here.
 */
class EqualizerActivity$1 implements Handler.Callback {
  final EqualizerActivity activity;

  EqualizerActivity$1(EqualizerActivity activity) {
    super();
    this.activity = activity;
  }

  @Override
  public boolean handleMessage(Message message) {
    if (message.what == 104) {
      this.activity.visualizerView.update();
    } else {
      if (message.what == 101) {
        this.activity.bindVisualizerCallback();
        this.activity.refreshUi(false);
      } else {
        if(message.what == 102) {
          this.activity.bindVisualizerCallback();
          this.activity.refreshUi(false);
        } else {
          if(message.what == 103) {
            this.activity.bindVisualizerCallback();
            this.activity.refreshUi(false);
          };
        };
      };
    };
    // Returning false lets the Handler's own handleMessage run as well.
    return false;
  }
}
