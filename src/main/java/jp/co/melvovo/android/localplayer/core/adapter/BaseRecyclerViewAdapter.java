/*
 * Base adapter for RecyclerView lists with an optional header row at position 0 followed by a list
 * of items. Positions seen by RecyclerView count the header, so getItemCount adds one for it and
 * getItem subtracts one before indexing the list. Subclasses create and bind their own rows; the
 * base bind only copies the checked state from an optional ItemSelectionSupport onto the row view.
 * The nested holders and helpers serve header, spacer and index rows.
 */
package jp.co.melvovo.android.localplayer.core.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import butterknife.ButterKnife;
import butterknife.InjectView;

import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.free.R;

import org.lucasr.twowayview.ItemSelectionSupport;

public abstract class BaseRecyclerViewAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<T> items;
    private View headerView;
    private ItemSelectionSupport itemSelection;

    public BaseRecyclerViewAdapter(Context context, View headerView) {
        // Only the application context is kept, so the adapter holds no reference to the activity
        // passed in.
        this.context = context.getApplicationContext();
        this.headerView = headerView;
    }

    @Override
    public int getItemCount() {
        // With a header and 3 items the count is 4. With no header and a null list
        // it is 0.
        int offset = headerView != null ? 1 : 0;
        return offset + (items != null ? items.size() : 0);
    }

    public T getItem(int position) {
        int offset = headerView != null ? 1 : 0;
        // Example with a header: position 0 gives realpos -1 and returns null, and position 1
        // returns the first item; out-of-range positions and a null list also give null.
        int realpos = position - offset;
        return items != null && realpos >= 0 && realpos < items.size() ? items.get(realpos) : null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Checked state is looked up by adapter position, which includes the header offset;
        // without a selection helper the row view is left as is.
        if (itemSelection != null) {
            boolean isChecked = itemSelection.isItemChecked(position);
            itemSelection.setViewChecked(holder.itemView, isChecked);
        }
    }

    public void setItemSelection(ItemSelectionSupport itemSelection) {
        this.itemSelection = itemSelection;
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * The list is stored as given, not copied, and no notify call is made; callers must notify
     * after replacing or changing it.
     */
    public void setItems(List<T> items) {
        this.items = items;
    }

    public Context getContext() {
        return context;
    }

    public View getHeaderView() {
        return headerView;
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        @InjectView(R.id.textName)
        public TextView textName;
        @InjectView(R.id.imageIcon)
        public ImageView imageIcon;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            ButterKnife.inject(HeaderViewHolder.this, itemView);
        }
    }

    /**
     * Holds a spacer row, such as the header padding view.
     */
    public static class SpaceHolder extends RecyclerView.ViewHolder {
        public SpaceHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Wraps the header view while it is free. A view shows in one row only, so otherwise, as for a
     * trailing space item, the row gets its own padding.
     */
    protected SpaceHolder createSpaceHolder(ViewGroup parent) {
        View view = getHeaderView();
        if (view == null || view.getParent() != null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_padding, parent, false);
        }
        return new SpaceHolder(view);
    }

    public static class IndexViewHolder extends RecyclerView.ViewHolder {
        @InjectView(R.id.textTitle)
        public TextView textTitle;
        public IndexViewHolder(View itemView) {
            super(itemView);
            ButterKnife.inject(IndexViewHolder.this, itemView);
        }
    }

    /**
     * item must not be null; only its title is shown.
     */
    public void bindIndexItem(IndexViewHolder holder, RecyclerItem item) {
        holder.textTitle.setText(item.getTitle());
    }
}
