/*
 * Collects the Index rows of a SearchResult, draws the first character of each title spaced evenly
 * down a strip barWidth wide at the right edge, and turns touches in that strip into a scroll to
 * the matching row. The strip is live only while fast scroll is enabled and at least one section
 * exists; otherwise drawing and touches fall through to ObservableRecyclerView. Touch handling
 * casts the adapter to BaseRecyclerViewAdapter and the layout manager to LinearLayoutManager.
 */
package jp.co.melvovo.android.localplayer.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;

/**
 * A list with a fast-scroll index: the first letters of the list's index rows stand down its right
 * edge, and touching one scrolls to its row.
 */
public class IndexableRecylerView extends ObservableRecyclerView {
    private final List<RecyclerItem> sections = new ArrayList<RecyclerItem>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float barWidth;
    private boolean fastScrollEnabled;

    public IndexableRecylerView(Context context) {
        this(context, null);
    }

    public IndexableRecylerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        barWidth = 24 * density;
        paint.setColor(Color.GRAY);
        paint.setTextSize(12 * density);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setFastScrollEnabled(boolean enabled) {
        fastScrollEnabled = enabled;
        invalidate();
    }

    /** Takes the index rows of the result the list shows. */
    public void setIndexAdapter(SearchResult result) {
        sections.clear();
        for (RecyclerItem item : result.displayItems) {
            if (item.getType() == RecyclerItem.RecyclerItemType.Index) {
                sections.add(item);
            }
        }
        invalidate();
    }

    private boolean showsIndex() {
        return fastScrollEnabled && !sections.isEmpty();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (showsIndex()) {
            // Each section gets an equal band of the height; with 10 sections on a 1000px view the
            // band is 100px, and label i has its baseline at 100*i + (100 + textSize)/2, near the
            // middle of its band.
            float step = (float) getHeight() / sections.size();
            for (int i = 0; i < sections.size(); i++) {
                String label = sections.get(i).getTitle();
                canvas.drawText(label.isEmpty() ? "" : label.substring(0, 1), getWidth() - barWidth / 2,
                        step * i + (step + paint.getTextSize()) / 2, paint);
            }
        }
    }

    private boolean onIndex(MotionEvent e) {
        return showsIndex() && e.getX() >= getWidth() - barWidth;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return onIndex(e) || super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!onIndex(e)) {
            return super.onTouchEvent(e);
        }
        // Maps the touch height to a band and clamps it to 0..size-1, so touches past the top or
        // bottom still pick the first or last section; y=950 on a 1000px view with 4 sections
        // gives 3.
        int section = Math.min(sections.size() - 1, Math.max(0, (int) (e.getY() * sections.size() / getHeight())));
        BaseRecyclerViewAdapter<?> adapter = (BaseRecyclerViewAdapter<?>) getAdapter();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            // Rows are matched by identity, so a section only scrolls if the adapter holds that
            // same object; when none matches the touch is still consumed.
            if (adapter.getItem(position) == sections.get(section)) {
                ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
                break;
            }
        }
        return true;
    }
}
