package jp.co.melvovo.android.localplayer.core;

/**
 * Told of taps on the playback bar. Returning false keeps the tap from later listeners.
 */
public interface ViewMediaController$TapListener {
    boolean onControlTap(int tapCount);
}
