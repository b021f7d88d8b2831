/*
 * Browses folders in a page whose open path is a stack of RecyclerItems, loading SearchResult data
 * through the loader helpers of BaseFragment. Opening an item saves the current list's layout
 * state on the top entry before pushing; navigateBack pops and reloads, and restoreScrollState
 * reapplies the saved states. A multi-choice action mode turns the checked items into cover art
 * search, tag editing, registration, play order replacement or cache work. Lifecycle callbacks
 * pair up: drag listener on attach and detach, the default EventBus on start and stop, the
 * application bus on resume and pause, and the loader starts on resume and is destroyed on
 * destroy.
 */
package jp.co.melvovo.android.localplayer.core.fragment;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.util.LogUtil;

public abstract class FolderSelectionFragment extends ItemSelectionFragment
        implements LoaderManager.LoaderCallbacks<SearchResult> {
    private static final String TAG = FolderSelectionFragment.class
            .getSimpleName();
    /**
     * Must be set by the subclass before restoreScrollState runs with saved state; pushItem
     * tolerates null.
     */
    public RecyclerView.LayoutManager layoutManager;
    // Stack of opened items; each entry keeps the scroll state of its list.
    public List<RecyclerItem> itemStack = new ArrayList<RecyclerItem>();

    /**
     * Each action reads the checked items, acts only when some are found, and then finishes the
     * mode, which leads to onDestroyActionMode ending the selection.
     */
    private AbsListView.MultiChoiceModeListener actionModeListener = new AbsListView.MultiChoiceModeListener() {

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                long id, boolean checked) {
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getActivity().getMenuInflater().inflate(
                    R.menu.file_selection_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu needs no update.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_tag_search:
                    List<ITrack> tracks = getCheckedTracks();
                    if(tracks != null) {
                        searchCoverArt(tracks.toArray(new ITrack[0]));
                    }

                    mode.finish();
                    break;
                case R.id.action_tag_edit:
                    String[] ids = getCheckedTrackIds();
                    if (ids != null) {
                        editTags(ids);
                    }
                    mode.finish();
                    break;
                case R.id.action_add:
                    List<RecyclerItem> items = getCheckedItems();
                    if (items.size() > 0) {
                        showRegisterOptions(items.toArray(new RecyclerItem[0]));
                    }
                    mode.finish();
                    break;
                case R.id.action_replace:
                    List<RecyclerItem> replaceItems = getCheckedItems();
                    if (replaceItems.size() > 0) {
                        replacePlayOrder(replaceItems.toArray(new RecyclerItem[0]));
                    }
                    mode.finish();
                    break;
                case R.id.action_make_cache:
                    List<RecyclerItem> cacheItems = getCheckedItems();
                    if (cacheItems.size() > 0) {
                        executeMediaSelectAction(cacheItems.toArray(new RecyclerItem[0]));
                    }
                    mode.finish();
                    break;
            }
            // Every branch returns false, including unmatched item ids.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            endSelection();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registration happens only when hosted by MainActivity, as addDragListener checks.
        addDragListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        removeDragListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MyApplication.getEventBus().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MyApplication.getEventBus().register(this);
        // The loader starts only on the first resume after creation or after releaseLoader;
        // message 101 then matches the play/pause button to the current track.
        ensureLoaded();
        handler.sendEmptyMessage(101);
    }

    @Override
    public void onDestroy() {
        // Destroying the loader clears loaderStarted, so a later ensureLoaded starts it again.
        releaseLoader();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.file_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(R.id.action_sort_type);
        // Sort type 0 checks the date item and 1 the name item; any other value leaves both
        // unchecked.
        switch (settings.getSortType()) {
        case 0:
            menuItem.getSubMenu().findItem(R.id.action_sort_type_date)
                    .setChecked(true);
            break;
        case 1:
            menuItem.getSubMenu().findItem(R.id.action_sort_type_name)
                    .setChecked(true);
            break;
        }

        // Inside MainActivity the set-home item is hidden.
        if (isMainActivity()) {
            MenuItem h = menu.findItem(R.id.action_set_home);
            if (h != null) {
                h.setVisible(false);
            }
        }
    }

    @Override
    public AbsListView.MultiChoiceModeListener getMultiChoiceModeListener() {
        return actionModeListener;
    }

    public Bundle createLoaderArgs() {
        return null;
    }

    public void pushItem(RecyclerItem item) {
        // The top entry keeps the layout manager's state, or null without one, so returning to it
        // can restore the scroll position.
        RecyclerItem cur = peekItem();
        if (cur != null) {
            if (layoutManager != null) {
                cur.setSavedState(layoutManager.onSaveInstanceState());
            } else {
                cur.setSavedState(null);
            }
        }
        itemStack.add(item);
    }

    @Override
    public boolean navigateBack() {
        boolean rc = false;
        // Example: with stack [A, B], B is removed, A becomes the top and the loader restarts
        // unless it ran within 100 ms. An empty stack returns false, leaving the back press to the
        // caller.
        if (itemStack.size() > 0) {
            popItem();
            reloadIfStale();
            rc = true;
        }
        return rc;
    }

    public List<ITrack> getCheckedTracks() {
        // Non-track items are skipped; missing cache entries are inserted in one batch on the play
        // order provider, and a failed batch is only printed while the tracks are still returned.
        List<ITrack> items = new ArrayList<>();
        List<RecyclerItem> list = getCheckedItems();
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (RecyclerItem item : list) {
            if (item.getData() instanceof ITrack) {
                ITrack tr = (ITrack) item.getData();
                // Tracks missing from the cache index are queued for insertion.
                if (CacheIndexHelper.getCache(getActivity(),
                        tr.getUri()) == null) {
                    CacheIndexHelper.addInsertOperation(getActivity(), tr, ops);
                }
                items.add(tr);
            }
        }
        if (ops.size() > 0) {
            try {
                getActivity()
                        .getContentResolver()
                        .applyBatch("jp.co.melvovo.android.localplayer.free.playorder", ops);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    public String[] getCheckedTrackIds() {
        // Returns track URIs rather than numeric ids, and triggers the same cache insertion as
        // getCheckedTracks.
        List<ITrack> items = getCheckedTracks();
        List<String> lst = new ArrayList<String>();
        for (ITrack track : items) {
            lst.add(track.getUri());
        }

        return lst.toArray(new String[0]);
    }

    public RecyclerItem peekItem() {
        // The top of the stack is the last list element; null when the stack is empty.
        int pos = itemStack.size();
        RecyclerItem item = null;
        if (pos > 0) {
            item = itemStack.get(pos - 1);
        }
        return item;
    }

    public RecyclerItem popItem() {
        // Removes and returns the top entry; null when the stack is empty.
        int pos = itemStack.size();
        RecyclerItem item = null;
        if (pos > 0) {
            item = itemStack.remove(pos - 1);
        }
        return item;
    }

    public void restoreScrollState() {
        LogUtil.debug(TAG, "restoreSavedState #" + pageNumber);
        // The fragment-level state is applied first and the top item's state second, so the item's
        // position wins when both exist; layoutManager must be non-null in either case.
        Bundle savedState = takeSavedState();
        if (savedState != null && savedState.containsKey("layoutManager")) {
            layoutManager.onRestoreInstanceState(savedState
                    .getParcelable("layoutManager"));
        }

        RecyclerItem cur = peekItem();
        if (cur != null && cur.getSavedState() != null) {
            layoutManager.onRestoreInstanceState(cur.getSavedState());
        }
    }
}
