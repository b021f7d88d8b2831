/*
 * Drives the repeat with a Runnable that calls the listener and then reposts itself after
 * interval. A down event starts it at once with count 0; up, cancel and detaching from the window
 * remove any pending run. The listener receives the milliseconds since the press, measured with
 * elapsedRealtime, and a count that rises by one per call. Every event still goes on to
 * ImageButton's own touch handling.
 */
package jp.co.melvovo.android.localplayer.core.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * An image button that calls its listener when pressed and again every interval while it is
 * held, with the time held so far and the number of the call (0 for the press itself).
 */
public class RepeatingImageButton extends ImageButton {

    public interface RepeatListener {
        void onRepeat(View v, long howlong, int repcnt);
    }

    private RepeatListener listener;
    /**
     * Milliseconds between calls; 500 until setRepeatListener sets another.
     */
    private long interval = 500;
    private long startTime;
    private int repeatCount;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            listener.onRepeat(RepeatingImageButton.this, SystemClock.elapsedRealtime() - startTime,
                    repeatCount++);
            postDelayed(this, interval);
        }
    };

    public RepeatingImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRepeatListener(RepeatListener listener, long interval) {
        this.listener = listener;
        this.interval = interval;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    // Drops any run still queued, so a new press never leaves two repeat chains
                    // posting at once.
                    removeCallbacks(repeater);
                    startTime = SystemClock.elapsedRealtime();
                    repeatCount = 0;
                    repeater.run();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(repeater);
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(repeater);
        super.onDetachedFromWindow();
    }
}
