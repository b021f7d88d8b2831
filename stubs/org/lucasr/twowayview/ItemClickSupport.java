// A stand-in for twowayview's ItemClickSupport, written from the app's calls: it hands taps, long presses and taps on a row's buttonMore to listeners.
package org.lucasr.twowayview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import jp.co.melvovo.android.localplayer.free.R;

public class ItemClickSupport {

    public interface OnItemClickListener {
        void onItemClick(RecyclerView parent, View view, int position, long id);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(RecyclerView parent, View view, int position, long id);
    }

    /** Tapped on a row's option button (R.id.buttonMore); the view handed on is that button. */
    public interface OnOptionClickListener {
        /**
         * twowayview's ItemClickSupport has no such listener; this one is wired by finding
         * R.id.buttonMore in each row as it attaches.
         */
        boolean onOptionClick(RecyclerView parent, View view, int position, long id);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    private OnOptionClickListener optionClickListener;
    ItemSelectionSupport selectionSupport;

    private final View.OnClickListener rowClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = recyclerView.getChildAdapterPosition(v);
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            if (selectionSupport != null) {
                selectionSupport.onRowTapped(position);
            }
            if (itemClickListener != null) {
                itemClickListener.onItemClick(recyclerView, v, position, recyclerView.getChildItemId(v));
            }
        }
    };

    private final View.OnLongClickListener rowLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int position = recyclerView.getChildAdapterPosition(v);
            if (position != RecyclerView.NO_POSITION && itemLongClickListener != null) {
                itemLongClickListener.onItemLongClick(recyclerView, v, position,
                        recyclerView.getChildItemId(v));
            }
            // A long press ends the gesture: no tap follows it, whatever the listener returned.
            return true;
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                attach(view);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            attach(recyclerView.getChildAt(i));
        }
    }

    private void attach(final View row) {
        // Taps are caught by setting click listeners on each row as it attaches, so these replace
        // any click listeners the adapter set on the row itself; the library instead watches
        // touches through an item touch listener on the RecyclerView.
        row.setOnClickListener(rowClick);
        row.setOnLongClickListener(rowLongClick);
        View option = row.findViewById(R.id.buttonMore);
        if (option != null) {
            option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = recyclerView.getChildAdapterPosition(row);
                    if (position != RecyclerView.NO_POSITION && optionClickListener != null) {
                        optionClickListener.onOptionClick(recyclerView, v, position,
                                recyclerView.getChildItemId(row));
                    }
                }
            });
        }
    }

    public static ItemClickSupport addTo(RecyclerView recyclerView) {
        ItemClickSupport support = (ItemClickSupport) recyclerView.getTag(R.id.twowayview_item_click_support);
        if (support == null) {
            support = new ItemClickSupport(recyclerView);
            recyclerView.setTag(R.id.twowayview_item_click_support, support);
        }
        return support;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        itemLongClickListener = listener;
    }

    public void setOnOptionClickListener(OnOptionClickListener listener) {
        optionClickListener = listener;
    }
}
