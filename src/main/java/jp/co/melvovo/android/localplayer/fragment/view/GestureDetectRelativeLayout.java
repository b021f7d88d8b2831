package jp.co.melvovo.android.localplayer.fragment.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that reports taps anywhere on it, its children included, counting taps that
 * follow each other within the double-tap timeout. A touch that moves, or that a child reports as
 * an operation (onOperation(true)), is not a tap.
 */
public class GestureDetectRelativeLayout extends RelativeLayout {
    /**
     * Told of taps on a GestureDetectRelativeLayout: how many taps came in a row, and where the last
     * one was.
     */
    public interface OnTapListener {
        void onTap(int tapCount, float x, float y);
    }

    private OnTapListener onTapListener;
    private boolean operating;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private int tapCount;

    private final Runnable reportTap = new Runnable() {
        @Override
        public void run() {
            int count = tapCount;
            tapCount = 0;
            if (onTapListener != null) {
                onTapListener.onTap(count, lastX, lastY);
            }
        }
    };

    public GestureDetectRelativeLayout(Context context) {
        super(context);
    }

    public GestureDetectRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTapListener(OnTapListener onTapListener) {
        this.onTapListener = onTapListener;
    }

    public void onOperation(boolean operating) {
        this.operating = operating;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        detect(ev);
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detect(event);
        return true;
    }

    private void detect(MotionEvent ev) {
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                operating = false;
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - downX) > slop || Math.abs(ev.getY() - downY) > slop) {
                    operating = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!operating) {
                    tapCount++;
                    lastX = ev.getX();
                    lastY = ev.getY();
                    removeCallbacks(reportTap);
                    postDelayed(reportTap, ViewConfiguration.getDoubleTapTimeout());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                operating = true;
                break;
        }
    }
}
