package jp.co.melvovo.android.localplayer.core.view;

/**
 * Told of an ObservableRecyclerView's scrolling and touches.
 */
public interface ObservableScrollViewCallbacks {
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    void onDownMotionEvent();

    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
