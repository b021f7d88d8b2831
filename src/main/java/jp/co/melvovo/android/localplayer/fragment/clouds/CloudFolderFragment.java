/*
 * Shows one level of a cloud folder tree in a list and moves through it with pushItem and popItem.
 * A tap on a folder or file row pushes it and a tap on the header row pops, and both then call
 * reloadIfStale; createLoader builds the loader for the item on top. A finished load replaces the
 * adapter's rows with displayItems and restores the scroll state. A tapped media row goes to
 * RegisterPlayOrderTask with itemSelector, which forwards to the subclass's listItems. A long tap
 * or the select action opens a selection mode, in which taps toggle checks.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.List;

import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter;
import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.FolderItem;
import jp.co.melvovo.android.localplayer.core.bean.HeaderInfo;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.core.fragment.FolderSelectionFragment;
import jp.co.melvovo.android.localplayer.core.view.DividerItemDecoration;
import jp.co.melvovo.android.localplayer.core.view.ObservableRecyclerView;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.ItemSelector;
import jp.co.melvovo.android.localplayer.media.RegisterPlayOrderTask;

import org.lucasr.twowayview.ItemClickSupport;
import org.lucasr.twowayview.ItemSelectionSupport;

/**
 * Browses a cloud drive as a folder tree: folders and playlist files open, the back row goes up,
 * audio files play. Subclasses give the adapter, the loader, the title and the home type.
 */
public abstract class CloudFolderFragment extends FolderSelectionFragment {
    /**
     * The inflated view is kept across onCreateView calls, so the list, its adapter and its
     * listeners are built once per fragment instance.
     */
    private View rootView;
    private ItemSelectionSupport itemSelectionSupport;

    /**
     * Forwards to listItems, so RegisterPlayOrderTask and callers of getItemSelector get the
     * subclass's list for a row.
     */
    ItemSelector itemSelector = new ItemSelector() {
        @Override
        public List<RecyclerItem> selectItems(RecyclerItem item) {
            return listItems(item);
        }
    };

    /** The media items that the given item holds, for playing it. */
    protected abstract List<RecyclerItem> listItems(RecyclerItem item);

    /** Makes this page's adapter, with the given header padding. */
    protected abstract BaseRecyclerViewAdapter<RecyclerItem> createAdapter(View headerPadding);

    /** Makes the loader for the item on top of the stack. */
    protected abstract Loader<SearchResult> createLoader();

    /**
     * A string resource id, read with getString for the page title.
     */
    protected abstract int getTitleId();

    /**
     * The value that setHomeType stores when this page is made the home page.
     */
    protected abstract int getHomeType();

    /** Whether the listing loads now. */
    protected boolean canLoad() {
        // Subclasses return false to get a loader that is made but not started; see
        // onCreateLoader.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // On a later call the kept view is first detached from its old parent, because a view that
        // still has a parent cannot be added to the new container. The early return also keeps the
        // adapter and the click listeners from being set up a second time.
        if (rootView != null) {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_medialist, container, false);
        recyclerView = (ObservableRecyclerView) rootView.findViewById(R.id.recycler);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setScrollViewCallbacks(this);
        // Changes to the adapter do not change the RecyclerView's own size, so it can skip
        // measuring itself again.
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        itemSelectionSupport = ItemSelectionSupport.addTo(recyclerView);
        final BaseRecyclerViewAdapter<RecyclerItem> adapter = createAdapter(createHeaderPadding(inflater));
        adapter.setItemSelection(itemSelectionSupport);
        recyclerView.setAdapter(adapter);

        ItemClickSupport itemClick = ItemClickSupport.addTo(recyclerView);
        itemClick.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, View view, int position, long id) {
                // While an action mode is open, a tap only toggles the row's check and never opens
                // or plays anything.
                if (getActionMode() != null) {
                    toggleItemChecked(position);
                    return;
                }
                RecyclerItem item = adapter.getItem(position);
                if (item == null) {
                    return;
                }
                // Folder and file rows are pushed so the next loader lists their contents. The
                // HeaderInfo row is the back row and pops one level.
                if (item.getData() instanceof FolderItem || item.getData() instanceof FileViewItem) {
                    pushItem(item);
                    reloadIfStale();
                } else if (item.getData() instanceof MediaMetaInfo) {
                    new RegisterPlayOrderTask(getActivity(), itemSelector).execute(item);
                } else if (item.getData() instanceof HeaderInfo) {
                    popItem();
                    reloadIfStale();
                }
            }
        });
        itemClick.setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView parent, View view, int position, long id) {
                // Only a long tap outside selection mode starts it, with that row. Inside the mode
                // false is returned, so the long tap is not consumed.
                if (getActionMode() == null) {
                    startSelection(position);
                    return true;
                }
                return false;
            }
        });
        return rootView;
    }

    @Override
    public String getAppName(Context context) {
        return context.getString(getTitleId());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_select:
                // Starts selection without a tapped row, passing -1 in place of a position.
                startSelection(-1);
                return true;
            case R.id.action_sort_type_date:
                // Sort type 0 is the date order and 1 the name order, as the menu ids show; the
                // setting is written before reloadIfStale is called.
                settings.setSortType(0);
                reloadIfStale();
                return true;
            case R.id.action_sort_type_name:
                settings.setSortType(1);
                reloadIfStale();
                return true;
            case R.id.action_reload:
                reloadIfStale();
                return true;
            case R.id.action_set_home:
                // The page's home type is written to the settings first, then the app is
                // restarted.
                settings.setHomeType(getHomeType());
                restartApp();
                return true;
        }
        return false;
    }

    @Override
    public Loader<SearchResult> onCreateLoader(int i, Bundle bundle) {
        Loader<SearchResult> loader = createLoader();
        // When canLoad is false the loader is still returned, but it is neither started nor shown
        // as loading.
        if (canLoad()) {
            showProgress();
            loader.forceLoad();
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<SearchResult> loader, SearchResult data) {
        hideProgress();
        // An error is shown as a toast, but the rows in displayItems are still applied, so the
        // list shows whatever came back with the error.
        if (data.error != null) {
            Toast.makeText(getActivity(), data.error, Toast.LENGTH_SHORT).show();
        }
        getAdapter().setItems(data.displayItems);
        getAdapter().notifyDataSetChanged();
        // The scroll state is restored only after the new rows are set, so the position applies to
        // the new list.
        restoreScrollState();
    }

    @Override
    public void onLoaderReset(Loader<SearchResult> loader) {
        // Only the progress is hidden; the adapter keeps its rows.
        hideProgress();
    }

    @Override
    public ItemSelector getItemSelector() {
        return itemSelector;
    }

    @Override
    public ItemSelectionSupport getSelectionSupport() {
        return itemSelectionSupport;
    }
}
