package jp.co.melvovo.android.localplayer.fragment.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds the view of the now-playing page's visualizer plugin and reports a long press on it.
 */
public class VisualizerView extends FrameLayout {

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLongPressListener(final Runnable listener) {
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.run();
                return true;
            }
        });
    }
}
