/*
 * Drawer menu adapter for a RecyclerView. Callers build rows with createMenuItem().create(...) and
 * add them to the list from getMenuItems. Each row's type doubles as its view type: -1 gets the
 * header layout, and any other value gets the icon-and-title layout. A checkable row whose type
 * matches the menu saved in Setting is drawn grey. The list is handed out directly, so callers
 * must notify the adapter after changing it.
 */
package jp.co.melvovo.android.localplayer.core.activity;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.free.R;

public class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = MenuAdapter.class.getSimpleName();
    private LayoutInflater inflater;
    /**
     * Handed out live by getMenuItems; position in this list is the row position.
     */
    private List<SideMenuItem> menuItems = new ArrayList<>();
    Context context;
    private Setting settings;

    public MenuAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.settings = new Setting(context);
    }

    /**
     * The returned item is blank (type 0, null title and action) until create fills it.
     */
    public SideMenuItem createMenuItem() {
        return new SideMenuItem(this);
    }

    public List<SideMenuItem> getMenuItems() {
        return menuItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // LayoutInflater の inflate メソッドでレイアウトを実体化する
        RecyclerView.ViewHolder result = null;
        // -1 is the header view type; every other type, including the checkable ones, uses the
        // item layout.
        if (viewType == -1) {
            result = new HeaderViewHolder(inflater.inflate(R.layout.drawer_listview_header, parent, false));
        } else {
            result = new MenuItemHolder(inflater.inflate(R.layout.drawer_listview_item, parent, false));
        }
        return result;
    }

    @Override
    public int getItemViewType(final int position) {
        // A row's type is its view type, so header rows must use type -1 to get the header layout.
        return menuItems.get(position).type;
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Clears any long-click listener on the row before the view is reused for another
        // position.
        holder.itemView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        SideMenuItem m = menuItems.get(position);
        // Null entries in the list are left unbound and keep whatever the reused view last showed.
        if (m != null) {
            if (holder instanceof HeaderViewHolder) {
                HeaderViewHolder vitem = (HeaderViewHolder) holder;
                vitem.titleView.setText(m.toString());
            } else if (holder instanceof MenuItemHolder) {
                MenuItemHolder vitem = (MenuItemHolder) holder;
                vitem.titleView.setText(m.toString());
                vitem.iconView.setImageResource(m.icon);
                // 選択中のメニューはグレーで表示する
                if (m.checkable && settings.getCurrentMenu() == m.type) {
                    vitem.titleView.setTextColor(Color.GRAY);
                } else {
                    vitem.titleView.setTextColor(Color.WHITE);
                }
            }
        }
    }

    /**
     * One drawer row. The flag marks a row that can be made home; every source row (types 0-2,
     * 4-8) is greyed while selected. The action runs when the row is tapped.
     */
    public class SideMenuItem {
        private String title;
        public int icon;
        public int type;
        public boolean checkable;
        public boolean homeSelectable;
        public Runnable action;

        public SideMenuItem(MenuAdapter adapter) {
        }

        /**
         * Fills the item and returns it for chaining. Examples: type 5 gives checkable true; type
         * 3 or -1 gives false. The title is resolved at once from the adapter's context.
         */
        public SideMenuItem create(int titleRes, int iconRes, int type, boolean homeSelectable, Runnable action) {
            this.title = context.getString(titleRes);
            this.icon = iconRes;
            this.type = type;
            this.checkable = type >= 0 && type <= 8 && type != 3;
            this.homeSelectable = homeSelectable;
            this.action = action;
            return this;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    /**
     * Drawer row holder; its views are bound by MenuAdapter$HeaderViewHolder$$ViewInjector.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        HeaderViewHolder(View itemView) {
            super(itemView);
            // Fills titleView through the header view injector; it fails if textTitle is absent.
            ButterKnife.inject(this, itemView);
        }
    }

    /**
     * Drawer row holder; its views are bound by MenuAdapter$MenuItemHolder$$ViewInjector.
     */
    static class MenuItemHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView titleView;

        MenuItemHolder(View itemView) {
            super(itemView);
            // Fills iconView and titleView through the item view injector.
            ButterKnife.inject(this, itemView);
        }
    }
}
