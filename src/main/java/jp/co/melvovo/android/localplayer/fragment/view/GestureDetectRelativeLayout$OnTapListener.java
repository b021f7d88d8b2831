package jp.co.melvovo.android.localplayer.fragment.view;

/**
 * Told of taps on a GestureDetectRelativeLayout: how many taps came in a row, and where the last
 * one was.
 */
public interface GestureDetectRelativeLayout$OnTapListener {
    void onTap(int tapCount, float x, float y);
}
