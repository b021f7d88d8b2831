package jp.co.melvovo.android.localplayer.activity.equalizer;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import jp.co.melvovo.android.localplayer.service.ServiceHolder;
import jp.co.melvovo.android.localplayer.util.LogUtil;

/**
 * Connection for the bind made in onCreate.
 */
class EqualizerActivity$2 implements ServiceConnection {
  final EqualizerActivity activity;

  EqualizerActivity$2(EqualizerActivity activity) {
    super();
    this.activity = activity;
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder binder) {
    LogUtil.debug(EqualizerActivity.logTag, "onServiceConnected");
    // The holder is set before the bind and refresh below, since both do nothing while
    // serviceHolder is null.
    this.activity.serviceHolder = new ServiceHolder(binder);
    this.activity.bindVisualizerCallback();
    this.activity.refreshUi(true);
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    LogUtil.debug(EqualizerActivity.logTag, "onServiceDisconnected");
    // The callback is unregistered before the holder is released and cleared. After that, controls
    // ignore input until onServiceConnected runs again.
    if (this.activity.serviceHolder != null) {
      this.activity.unbindVisualizerCallback();
      this.activity.serviceHolder.release();
      this.activity.serviceHolder = null;
    }
  }
}
