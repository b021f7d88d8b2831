package jp.co.melvovo.android.localplayer.mediaplayer;

import android.os.Handler;

import de.greenrobot.event.EventBus;

import jp.co.melvovo.android.localplayer.service.MediaControlEvent;
import jp.co.melvovo.android.localplayer.service.ServiceHandleEvent;

/**
 * Drives a visualizer screen through its handler while started: message 104 every period to
 * redraw, 101 when a service connection is made, 102 when the track changes and 103 when
 * playback starts, so that the screen binds its capture callback again.
 */
public class VisualizerManager {
    private final Handler handler;
    private int period;
    private boolean enabled;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            handler.sendEmptyMessage(104);
            handler.postDelayed(this, period);
        }
    };

    public VisualizerManager(Handler handler) {
        this.handler = handler;
    }

    public void start(int periodMs) {
        stop();
        period = periodMs;
        enabled = true;
        handler.post(tick);
        EventBus.getDefault().register(this);
    }

    public void stop() {
        handler.removeCallbacks(tick);
        if (enabled) {
            enabled = false;
            EventBus.getDefault().unregister(this);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void onEvent(ServiceHandleEvent event) {
        if (event.getConnectState() == ServiceHandleEvent.ConnectState.CONNECT) {
            handler.sendEmptyMessage(101);
        }
    }

    public void onEvent(MediaControlEvent event) {
        if (event.getType() == MediaControlEvent.MediaControlEventType.CURRENT_TRACK_CHANGE) {
            handler.sendEmptyMessage(102);
        } else if (event.getType() == MediaControlEvent.MediaControlEventType.START) {
            handler.sendEmptyMessage(103);
        }
    }
}
