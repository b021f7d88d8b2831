/*
 * Sums the vertical scroll deltas into a running offset and hands it to the callbacks on each
 * scroll, with whether a finger is down and whether this is the first scroll since that touch
 * began. When the touch ends it compares the offset with the one saved at touch down to report UP,
 * DOWN or STOP. Touches always continue to RecyclerView's own handling.
 */
package jp.co.melvovo.android.localplayer.core.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A RecyclerView that reports its scroll offset and its touches to ObservableScrollViewCallbacks.
 */
public class ObservableRecyclerView extends RecyclerView {
    private ObservableScrollViewCallbacks callbacks;
    private int scrollY;
    private int prevScrollY;
    private boolean dragging;
    private boolean firstScroll;

    public ObservableRecyclerView(Context context) {
        super(context);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        scrollY += dy;
        if (callbacks != null) {
            callbacks.onScrollChanged(scrollY, firstScroll, dragging);
            // firstScroll is cleared only after a callback has seen it, so just the first scroll
            // after each touch down reports true.
            firstScroll = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (callbacks != null) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    firstScroll = dragging = true;
                    prevScrollY = scrollY;
                    callbacks.onDownMotionEvent();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    // An offset that grew since the down event gives UP, one that shrank gives
                    // DOWN, an unchanged one STOP; going from 120 at down to 300 at up reports UP.
                    callbacks.onUpOrCancelMotionEvent(scrollY > prevScrollY ? ScrollState.UP
                            : scrollY < prevScrollY ? ScrollState.DOWN : ScrollState.STOP);
                    break;
            }
        }
        return super.onTouchEvent(e);
    }
}
