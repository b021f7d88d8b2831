// A stand-in for twowayview's ItemSelectionSupport, written from the app's calls: it keeps a RecyclerView's checked rows and toggles a tapped row while a choice mode is on.
package org.lucasr.twowayview;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Checkable;

import jp.co.melvovo.android.localplayer.free.R;

public class ItemSelectionSupport {

    public enum ChoiceMode {
        NONE,
        SINGLE,
        MULTIPLE
    }

    private final RecyclerView recyclerView;
    private ChoiceMode choiceMode = ChoiceMode.NONE;
    private final SparseBooleanArray checkedStates = new SparseBooleanArray();

    private ItemSelectionSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public static ItemSelectionSupport addTo(RecyclerView recyclerView) {
        ItemSelectionSupport support = (ItemSelectionSupport) recyclerView.getTag(R.id.twowayview_item_selection_support);
        if (support == null) {
            support = new ItemSelectionSupport(recyclerView);
            recyclerView.setTag(R.id.twowayview_item_selection_support, support);
            // Taps reach this through the RecyclerView's click support.
            ItemClickSupport.addTo(recyclerView).selectionSupport = support;
        }
        return support;
    }

    /**
     * Taps reach this only through ItemClickSupport's row listeners; the library's selection
     * support takes touches with its own item touch listener.
     */
    void onRowTapped(int position) {
        if (choiceMode == ChoiceMode.MULTIPLE) {
            setItemChecked(position, !isItemChecked(position));
        } else if (choiceMode == ChoiceMode.SINGLE) {
            setItemChecked(position, true);
        }
    }

    public ChoiceMode getChoiceMode() {
        return choiceMode;
    }

    public void setChoiceMode(ChoiceMode choiceMode) {
        if (this.choiceMode != choiceMode) {
            this.choiceMode = choiceMode;
            if (choiceMode == ChoiceMode.NONE) {
                clearChoices();
            }
        }
    }

    public boolean isItemChecked(int position) {
        return checkedStates.get(position);
    }

    public void setItemChecked(int position, boolean checked) {
        if (choiceMode == ChoiceMode.NONE) {
            return;
        }
        if (choiceMode == ChoiceMode.SINGLE && checked) {
            checkedStates.clear();
        }
        if (checked) {
            checkedStates.put(position, true);
        } else {
            checkedStates.delete(position);
        }
        updateVisibleRows();
    }

    public int getCheckedItemCount() {
        return checkedStates.size();
    }

    /**
     * This stub gives the live array in every mode, while the library, like ListView, gives null
     * when the choice mode is NONE.
     */
    public SparseBooleanArray getCheckedItemPositions() {
        return checkedStates;
    }

    public void clearChoices() {
        checkedStates.clear();
        updateVisibleRows();
    }

    public void setViewChecked(View view, boolean checked) {
        if (view instanceof Checkable) {
            ((Checkable) view).setChecked(checked);
        } else {
            view.setActivated(checked);
        }
    }

    private void updateVisibleRows() {
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            int position = recyclerView.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION) {
                setViewChecked(child, isItemChecked(position));
            }
        }
    }
}
