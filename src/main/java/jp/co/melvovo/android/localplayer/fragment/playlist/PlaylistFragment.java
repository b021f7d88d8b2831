/*
 * Lists playlists in a recycler view and lets the user play, queue, rename, delete or tag them. A
 * PlaylistLoader builds the rows from the current selectedItem, and handleSearchResult puts them
 * into the adapter. Menu type changes, header taps, navigateBack and finished deletions clear or
 * keep selectedItem and then call reloadIfStale. Taps open SubMainActivity to edit a playlist,
 * option taps show a quick action menu, and long presses start an action mode. The quick action
 * and action mode handlers route to the base class's play, register, delete and tag operations;
 * getSelectedTracks expands the checked rows into tracks for the tag operations. The view tree is
 * built once and reused each time onCreateView runs again.
 */
package jp.co.melvovo.android.localplayer.fragment.playlist;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Toast;

import com.kayosystem.android.quickaction.ActionItem;
import com.kayosystem.android.quickaction.QuickAction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.activity.SubMainActivity;
import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter;
import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.HeaderInfo;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.PlaylistViewItem;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.core.fragment.ItemSelectionFragment;
import jp.co.melvovo.android.localplayer.core.view.DividerItemDecoration;
import jp.co.melvovo.android.localplayer.core.view.ObservableRecyclerView;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlaylistContentProvider;
import jp.co.melvovo.android.localplayer.fragment.localfile.PlaylistParser;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.ItemSelector;
import jp.co.melvovo.android.localplayer.util.FileUtil;
import jp.co.melvovo.android.localplayer.util.LogUtil;

import org.lucasr.twowayview.ItemClickSupport;
import org.lucasr.twowayview.ItemSelectionSupport;

/**
 * プレイリスト一覧画面
 */
public class PlaylistFragment extends ItemSelectionFragment
        implements LoaderManager.LoaderCallbacks<SearchResult> {
    /**
     * Log tag shared with the nested listener classes, which log through PlaylistFragment.TAG.
     */
    static final String TAG = PlaylistFragment.class.getSimpleName();

    /**
     * Kept across view recreations, so the adapter, listeners and quick action menu are created
     * only on the first onCreateView.
     */
    private View rootView;
    /**
     * Its scroll state is written under "layoutManager" by saveState and read back by
     * restoreLayoutState after each load.
     */
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.ItemDecoration itemDecoration;
    /**
     * Package-private so the nested listener classes can read rows and refresh the list through
     * it.
     */
    PlaylistAdapter adapter;
    private ItemSelectionSupport selectionSupport;
    /**
     * The row whose contents are loaded; passed to PlaylistLoader and DeletePlaylistTask. Menu
     * type changes, header taps and navigateBack set it to null before reloading.
     */
    RecyclerItem selectedItem;

    /**
     * Built in setupQuickAction; OptionClickListener stores the tapped row's position on it before
     * showing it.
     */
    QuickAction quickAction;

    /**
     * Expands an item synchronously through PlaylistLoader instead of through the LoaderManager.
     */
    private ItemSelector itemSelector = new PlaylistTrackSelector(this);

    private AbsListView.MultiChoiceModeListener multiChoiceListener = new MultiChoiceListener(this);

    public static PlaylistFragment newInstance(int position) {
        final Bundle b = new Bundle();
        // The page position goes into the arguments bundle, so it survives the fragment being
        // recreated by the framework.
        b.putInt("ARG_PAGE_POSITION", position);
        PlaylistFragment f = new PlaylistFragment();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onLoadFinished(Loader<SearchResult> loader, SearchResult data) {
        handleSearchResult(loader, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Paired with removeDragListener in onDetach, so the fragment receives drag events only
        // while attached.
        addDragListener(this);
    }

    public int getLayoutId() {
        return R.layout.fragment_playlist;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        removeDragListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // A view that already has a parent cannot be added to another one, so the kept view is
        // detached from its old container before it is returned.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            // attachToRoot is false because the fragment framework adds the returned view to the
            // container itself.
            rootView = inflater.inflate(getLayoutId(), container, false);
            recyclerView = (ObservableRecyclerView) rootView
                    .findViewById(R.id.recycler);
            layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLongClickable(true);
            itemDecoration = new DividerItemDecoration(getActivity(), 1);
            recyclerView.addItemDecoration(itemDecoration);

            // Selection support must exist before the adapter is given it, and the adapter before
            // it is set on the view.
            selectionSupport = ItemSelectionSupport.addTo(recyclerView);
            // The header padding view comes from the base class and is handed to the adapter with
            // the fragment.
            adapter = new PlaylistAdapter(this, createHeaderPadding(inflater));
            adapter.setItemSelection(selectionSupport);
            recyclerView.setAdapter(adapter);

            final ItemClickSupport itemClick = ItemClickSupport.addTo(recyclerView);
            itemClick.setOnItemClickListener(new ItemClickListener(this));
            // OptionClickListener shows the quick action menu only when no action mode is active.
            itemClick.setOnOptionClickListener(new OptionClickListener(this));
            itemClick.setOnItemLongClickListener(new ItemLongClickListener(this));
            // The quick action menu is built last; OptionClickListener reads fragment.quickAction
            // only when an option is tapped, so it is set by then.
            setupQuickAction();
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler.sendEmptyMessage(101);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered here and registered in onResume, so event bus events reach this fragment
        // only while it is resumed.
        MyApplication.getEventBus().unregister(this);
        // Pairs with the reloadIfStale call in onResume.
        releaseLoader();
    }

    @Override
    public void onResume() {
        super.onResume();
        MyApplication.getEventBus().register(this);
        // Runs on every resume.
        reloadIfStale();
    }

    @Override
    public String getAppName(Context context) {
        return context.getString(R.string.label_select_playlist);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.playlist_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Types 0, 1 and 2 check the history, MediaStore and file menu items; any other value
        // leaves none of them checked.
        switch (settings.getPlaylistType()) {
            case 0:
                menu.findItem(R.id.action_category_type_history).setChecked(true);
                break;
            case 1:
                menu.findItem(R.id.action_category_type_mediastore).setChecked(true);
                break;
            case 2:
                menu.findItem(R.id.action_category_type_file).setChecked(true);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_select) {
            // Starts selection with -1 where ItemLongClickListener passes the pressed row's
            // position.
            startSelection(-1);
        } else if (id == R.id.action_category_type_history) {
            // Each type change clears selectedItem before reloading, so the loader is not handed a
            // row from the previous type.
            settings.setPlaylistType(0);
            selectedItem = null;
            reloadIfStale();
        } else if (id == R.id.action_category_type_mediastore) {
            settings.setPlaylistType(1);
            selectedItem = null;
            reloadIfStale();
        } else if (id == R.id.action_category_type_file) {
            settings.setPlaylistType(2);
            selectedItem = null;
            reloadIfStale();
        } else {
            // Returning false leaves unhandled items to other handlers.
            return false;
        }
        return true;
    }

    @Override
    public Loader<SearchResult> onCreateLoader(int id, Bundle args) {
        LogUtil.debug(TAG, "CachelistState onCreateLoader");
        // Paired with hideProgress in handleSearchResult and onLoaderReset.
        showProgress();
        PlaylistLoader loader = new PlaylistLoader(this, selectedItem);
        // forceLoad starts loading as soon as the loader is created with the current selectedItem.
        loader.forceLoad();
        return loader;
    }

    public void handleSearchResult(Loader<SearchResult> loader, SearchResult result) {
        LogUtil.debug(TAG, "onLoadFinished: #" + pageNumber + " " + result.items.size());

        hideProgress();
        // All items are replaced and every row is redrawn; the result's list is handed to the
        // adapter as is.
        adapter.setItems(result.items);
        adapter.notifyDataSetChanged();

        // The scroll state is restored only after the items are set, since it refers to rows that
        // exist only once the adapter has data.
        restoreLayoutState();
    }

    @Override
    public void onLoaderReset(Loader<SearchResult> loader) {
        hideProgress();
    }

    @Override
    public ItemSelector getItemSelector() {
        return itemSelector;
    }

    @Override
    public ItemSelectionSupport getSelectionSupport() {
        return selectionSupport;
    }

    @Override
    public BaseRecyclerViewAdapter<RecyclerItem> getAdapter() {
        return adapter;
    }

    @Override
    public AbsListView.MultiChoiceModeListener getMultiChoiceModeListener() {
        return multiChoiceListener;
    }

    @Override
    public boolean navigateBack() {
        // Back is consumed only when a row is selected: the selection is cleared and the list
        // reloaded. Otherwise false lets the caller handle back.
        if (selectedItem != null) {
            this.selectedItem = null;
            reloadIfStale();
            return true;
        }
        return false;
    }

    @Override
    public Bundle saveState() {
        Log.d(TAG, "onSaveState #" + pageNumber);
        Bundle bundle = new Bundle();
        // layoutManager is null until the view has been created once, and then the bundle is
        // returned without a layout state.
        if (layoutManager != null) {
            bundle.putParcelable("layoutManager", layoutManager.onSaveInstanceState());
        }
        return bundle;
    }

    /**
     * クイックアクションメニューの設定
     */
    private void setupQuickAction() {
        // The action ids here must match the ones handled in QuickActionListener.
        ActionItem replaceItem = new ActionItem(R.id.action_replace, getString(R.string.action_play),
                getResources().getDrawable(R.drawable.ic_action_play));
        ActionItem addItem = new ActionItem(R.id.action_add, getString(R.string.action_add),
                getResources().getDrawable(R.drawable.ic_action_add));
        ActionItem deleteItem = new ActionItem(R.id.action_delete, getString(R.string.action_delete),
                getResources().getDrawable(R.drawable.ic_action_delete));
        ActionItem renameItem = new ActionItem(R.id.action_rename, getString(R.string.action_rename),
                getResources().getDrawable(R.drawable.ic_action_rename));

        // The menu is created with the activity as context and holds four actions in the order
        // they are added.
        quickAction = new QuickAction(getActivity(), 0);
        quickAction.addActionItem(replaceItem);
        quickAction.addActionItem(addItem);
        quickAction.addActionItem(deleteItem);
        quickAction.addActionItem(renameItem);
        // QuickActionListener handles the action ids set above.
        quickAction.setOnActionItemClickListener(new QuickActionListener(this));
    }

    private void restoreLayoutState() {
        LogUtil.debug(TAG, "restoreSavedState #" + pageNumber);
        // A missing bundle or a bundle without "layoutManager" leaves the current scroll position
        // unchanged.
        Bundle state = takeSavedState();
        if (state != null && state.containsKey("layoutManager")) {
            layoutManager.onRestoreInstanceState(state
                    .getParcelable("layoutManager"));
        }
    }

    /**
     * Appends the tracks of one playlist in order. MediaStore playlists are read from their
     * members URI in their play order. App playlists are filtered by f_playlist_id and ordered by
     * f_index. A null or empty cursor adds nothing.
     */
    private void addPlaylistTracks(List<ITrack> trks, PlaylistViewItem viewitem) {
        // Declared outside the try so the finally block can close the cursor even when a read
        // throws.
        Cursor c = null;
        try {
            Uri uri;
            String sortorder;
            String target;
            String[] targetarg;
            if (viewitem.isAudioStore()) {
                // MediaStore playlists are read from the members URI of the "external" volume for
                // this playlist id, with no selection.
                uri = MediaStore.Audio.Playlists.Members.getContentUri("external",
                        viewitem.getId());
                sortorder = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
                target = null;
                targetarg = null;
            } else {
                // App playlists share one item table, so rows are filtered by playlist id and
                // sorted by f_index.
                uri = PlaylistContentProvider.playlistItemUri;
                target = "f_playlist_id = ?";
                targetarg = new String[]{String.valueOf(viewitem.getId())};
                sortorder = "f_index";
            }
            // A null projection returns every column, which the MediaMetaInfo(Cursor) constructor
            // reads for app rows.
            c = getActivity().getContentResolver().query(uri, null, target,
                    targetarg, sortorder);
            if (c != null) {
                // moveToFirst returns false for an empty cursor, so no track is added.
                if (c.moveToFirst()) {
                    do {
                        if (viewitem.isAudioStore()) {
                            String path = c
                                    .getString(c
                                            .getColumnIndex(MediaStore.Audio.Playlists.Members.DATA));

                            MediaMetaInfo info = new MediaMetaInfo();
                            // AUDIO_ID is the id of the audio row, not of the playlist member row,
                            // so the track refers to the underlying audio entry.
                            info.setId(c.getLong(c.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID)));
                            info.setTitle(c.getString(c
                                    .getColumnIndex(MediaStore.Audio.Playlists.Members.TITLE)));
                            info.setAlbum(c
                                    .getString(c
                                            .getColumnIndex(MediaStore.Audio.Playlists.Members.ALBUM)));
                            info.setArtist(c.getString(c
                                    .getColumnIndex(MediaStore.Audio.Playlists.Members.ARTIST)));
                            info.setPath(path);
                            info.setDuration(c
                                    .getLong(c
                                            .getColumnIndex(MediaStore.Audio.Playlists.Members.DURATION)));
                            trks.add(info);
                        } else {
                            // App playlist rows are converted whole by MediaMetaInfo's cursor
                            // constructor.
                            trks.add(new MediaMetaInfo(c));
                        }
                    } while (c.moveToNext());
                }
            }

        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private void addFileTracks(List<ITrack> trks, FileViewItem fitem) {
        // A playlist file is parsed by the same parser the loader uses; on IOException the trace
        // is printed, nothing from that file is added, and tracks already in the list are kept.
        PlaylistParser parser = PlaylistLoader.createParser(this.getActivity());
        try {
            trks.addAll(parser.parse(fitem));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expands each checked row in order: playlists into their members, playlist files into their
     * parsed entries, and single tracks as they are. Other row types are skipped, and an empty
     * selection gives an empty list.
     */
    final List<ITrack> getSelectedTracks() {
        List<ITrack> trks = new ArrayList<ITrack>();
        List<RecyclerItem> selected = getCheckedItems();

        // Insert operations for the cache index are collected here and applied in a single batch
        // after the loop.
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (RecyclerItem item : selected) {
            if (item.getData() instanceof PlaylistViewItem) {
                PlaylistViewItem pitem = (PlaylistViewItem) item.getData();
                addPlaylistTracks(trks, pitem);
            } else if (item.getData() instanceof FileViewItem) {
                FileViewItem fitem = (FileViewItem) item.getData();
                addFileTracks(trks, fitem);
            } else if (item.getData() instanceof ITrack) {
                ITrack local = (ITrack) item.getData();
                // キャッシュインデックスに未登録のトラックは登録操作を追加する
                ITrack cached = CacheIndexHelper.getCache(getActivity(), local.getUri());
                if (cached == null) {
                    CacheIndexHelper.addInsertOperation(getActivity(), local, operations);
                }
                // The track is added whether or not it was already in the cache index.
                trks.add(local);
            }
        }
        // The batch runs only when at least one track was missing from the index. A failure prints
        // its trace and the tracks are still returned.
        if (operations.size() > 0) {
            try {
                getActivity().getContentResolver().applyBatch(
                        "jp.co.melvovo.android.localplayer.free.playorder", operations);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }
        return trks;
    }

    /**
     * Returns the URI strings of getSelectedTracks in the same order, one per track, which may
     * include duplicates.
     */
    final String[] getSelectedTrackPaths() {
        List<ITrack> trks = getSelectedTracks();
        List<String> trkstmp = new ArrayList<String>();
        for (ITrack trk : trks) {
            trkstmp.add(trk.getUri());
        }
        return trkstmp.toArray(new String[0]);
    }

    @Override
    public void showCacheDeleteDialog(RecyclerItem[] items) {
        // The task is given the current selectedItem and the rows to delete; its showResult
        // reloads the list.
        DeleteAndReloadTask task = new DeleteAndReloadTask(this, getActivity(), selectedItem);
        task.execute(items);
    }

    /**
     * Expands a playlist or a playlist file into its tracks, as the loader lists them.
     */
    static class PlaylistTrackSelector implements ItemSelector {
        final PlaylistFragment fragment;

        PlaylistTrackSelector(PlaylistFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public List<RecyclerItem> selectItems(RecyclerItem item) {
            // loadInBackground is called directly, so the loading runs on the calling thread and
            // the loader is not registered with the LoaderManager.
            return new PlaylistLoader(fragment, item).loadInBackground().items;
        }
    }

    static class MultiChoiceListener implements AbsListView.MultiChoiceModeListener {
        final PlaylistFragment fragment;

        MultiChoiceListener(PlaylistFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Every handled action works on the checked rows and then finishes the action mode,
            // which ends the selection through onDestroyActionMode.
            switch (item.getItemId()) {
                case R.id.action_tag_search: {
                    List<ITrack> list = fragment.getSelectedTracks();
                    // getSelectedTracks returns a new list, so this check always passes; an empty
                    // list still calls searchCoverArt with an empty array.
                    if (list != null)
                        fragment.searchCoverArt(list.toArray(new ITrack[0]));
                    mode.finish();
                    break;
                }
                case R.id.action_tag_edit: {
                    String[] paths = fragment.getSelectedTrackPaths();
                    if (paths != null)
                        fragment.editTags(paths);
                    mode.finish();
                    break;
                }
                case R.id.action_add: {
                    List<RecyclerItem> list = fragment.getCheckedItems();
                    // Add, replace and delete are skipped when no row is checked, but the mode
                    // still finishes.
                    if (list.size() > 0)
                        fragment.showRegisterOptions(list.toArray(new RecyclerItem[0]));
                    mode.finish();
                    break;
                }
                case R.id.action_replace: {
                    List<RecyclerItem> list = fragment.getCheckedItems();
                    if (list.size() > 0)
                        fragment.replacePlayOrder(list.toArray(new RecyclerItem[0]));
                    mode.finish();
                    break;
                }
                case R.id.action_delete: {
                    List<RecyclerItem> list = fragment.getCheckedItems();
                    if (list.size() > 0)
                        fragment.showCacheDeleteDialog(list.toArray(new RecyclerItem[0]));
                    mode.finish();
                    break;
                }
                default:
                    break;
            }
            // Returns false even for handled actions.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionmode) {
            // Runs whether the mode ends through finish() above or is closed by the user.
            fragment.endSelection();
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode actionmode, int i, long l, boolean flag) {
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionmode, Menu menu) {
            // Returning true lets the action mode start with the selection menu.
            fragment.getActivity().getMenuInflater().inflate(R.menu.playlist_selection_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionmode, Menu menu) {
            // False tells the framework the menu was not changed.
            return false;
        }
    }

    static class ItemClickListener implements ItemClickSupport.OnItemClickListener {
        final PlaylistFragment fragment;

        @Override
        public void onItemClick(RecyclerView recyclerview, View view, int position, long l) {
            RecyclerItem item;
            Log.d(PlaylistFragment.TAG, "onItemClick:" + position);
            // While an action mode is open a tap toggles the row's check instead of opening it.
            if (fragment.getActionMode() != null) {
                fragment.toggleItemChecked(position);
            } else {
                item = fragment.adapter.getItem(position);
                // A position with no row is ignored.
                if (item == null) {
                    return;
                }
                if (item.getData() instanceof PlaylistViewItem) {
                    PlaylistViewItem playlistviewitem = (PlaylistViewItem) item.getData();
                    Intent intent1 = new Intent(fragment.getActivity(), SubMainActivity.class);
                    // SubMainActivity reads these extras to choose the playlist editor and the
                    // kind of playlist; MediaStore and app playlists are identified by
                    // isAudioStore and id.
                    intent1.putExtra("fragment.name", "fragment.name.edit.playlist");
                    intent1.putExtra("type", "PlaylistViewItem");
                    intent1.putExtra("isAudioStore", playlistviewitem.isAudioStore());
                    intent1.putExtra("id", playlistviewitem.getId());
                    fragment.startActivity(intent1);
                } else if (item.getData() instanceof FileViewItem) {
                    FileViewItem fileviewitem = (FileViewItem) item.getData();
                    Intent intent = new Intent(fragment.getActivity(), SubMainActivity.class);
                    intent.putExtra("fragment.name", "fragment.name.edit.playlist");
                    intent.putExtra("type", "FileViewItem");
                    // The file row's data is cast to File and passed as a Serializable extra; data
                    // of another type would throw ClassCastException here.
                    intent.putExtra("extra", (File) fileviewitem.getData());
                    fragment.startActivity(intent);
                } else if (item.getData() instanceof HeaderInfo) {
                    // Tapping the header row clears the selection and reloads the list, as
                    // navigateBack does.
                    fragment.selectedItem = null;
                    fragment.reloadIfStale();
                }
            }
        }

        ItemClickListener(PlaylistFragment fragment) {
            super();
            this.fragment = fragment;
        }
    }

    static class OptionClickListener implements ItemClickSupport.OnOptionClickListener {
        final PlaylistFragment fragment;

        OptionClickListener(PlaylistFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onOptionClick(RecyclerView recyclerview, View view, int position, long l) {
            boolean flag = false;
            // The quick action menu is shown only outside an action mode; false leaves the tap
            // unhandled otherwise.
            if (fragment.getActionMode() == null) {
                // The position is stored on the QuickAction so QuickActionListener can resolve the item
                // when an action is chosen.
                fragment.quickAction.setPosition(position);
                fragment.quickAction.show(view);
                flag = true;
            }
            return flag;
        }
    }

    static class ItemLongClickListener implements ItemClickSupport.OnItemLongClickListener {
        final PlaylistFragment fragment;

        ItemLongClickListener(PlaylistFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onItemLongClick(RecyclerView parent, View child, int position, long id) {
            // A long press starts selection at that row unless an action mode is already open.
            if (fragment.getActionMode() == null) {
                fragment.startSelection(position);
                return true;
            }
            return false;
        }
    }

    static class QuickActionListener implements QuickAction.OnActionItemClickListener {
        final PlaylistFragment fragment;

        QuickActionListener(PlaylistFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onItemClick(QuickAction source, int pos, int actionId) {
            // The row is resolved from the position stored by OptionClickListener; the pos
            // argument is not used.
            final int position = source.getPosition();
            final RecyclerItem item = fragment.adapter.getItem(position);
            // A stale position that no longer maps to a row makes the action do nothing.
            if (item != null) {
                if (actionId == R.id.action_replace) {
                    fragment.replacePlayOrder(new RecyclerItem[]{item});
                } else if (actionId == R.id.action_add) {
                    fragment.showRegisterOptions(new RecyclerItem[]{item});
                } else if (actionId == R.id.action_delete) {
                    fragment.showCacheDeleteDialog(new RecyclerItem[]{item});
                } else if (actionId == R.id.action_rename) {
                    // The dialog is prefilled with the base name of the title, because the rename in
                    // RenameCallback appends ".index" itself for files.
                    String path = FileUtil.removeExtension(item.getTitle());
                    // The dialog gets no title; the entered name is handled by RenameCallback on
                    // confirm.
                    fragment.showEditTextDialog(null, path, new RenameCallback(this, item));
                }
            }
        }

        static class RenameCallback implements ItemSelectionFragment.CallbackEditDialog {
            final QuickActionListener outer;
            final RecyclerItem item;

            RenameCallback(QuickActionListener outer, RecyclerItem item) {
                this.outer = outer;
                this.item = item;
            }

            @Override
            public void onPositive(String name) {
                // Playlist rows are renamed in their store and in memory; other row types with
                // non-file data are ignored.
                if (item.getData() instanceof PlaylistViewItem) {
                    PlaylistViewItem pitem = (PlaylistViewItem) item.getData();
                    if (pitem.isAudioStore()) {
                        ContentValues cv = new ContentValues();
                        cv.put(MediaStore.Audio.PlaylistsColumns.NAME, name);
                        // MediaStore playlists are renamed by updating the NAME column of the
                        // playlist row found by appending its id.
                        outer.fragment.getActivity().getContentResolver().update(ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, pitem.getId()), cv, null, null);
                        // The row is updated in place and redrawn without a reload, so the list
                        // shows the new name at once.
                        pitem.setName(name);
                        outer.fragment.adapter.notifyDataSetChanged();
                        Toast.makeText(outer.fragment.getActivity(), R.string.msg_renamed_name, Toast.LENGTH_SHORT).show();
                    } else {
                        ContentValues cv = new ContentValues();
                        cv.put("f_title", name);
                        // App playlists keep their name in f_title of the row found by appending
                        // the id to the provider's playlist URI.
                        outer.fragment.getActivity().getContentResolver().update(ContentUris.withAppendedId(PlaylistContentProvider.playlistUri, pitem.getId()), cv, null, null);
                        pitem.setName(name);
                        outer.fragment.adapter.notifyDataSetChanged();
                        Toast.makeText(outer.fragment.getActivity(), R.string.msg_renamed_name, Toast.LENGTH_SHORT).show();
                    }
                } else if (item.getData() instanceof FileViewItem) {
                    FileViewItem fitem = (FileViewItem) item.getData();
                    File file = (File) fitem.getData();
                    // The new file stays in the same directory; for example, name "Road" for a
                    // file in /music/lists becomes /music/lists/Road.index.
                    File newFile = new File(file.getParentFile(), name + ".index");
                    // Directories, names another file already has, and files the rename fails for are not
                    // renamed, and no message is shown for them.
                    if (!file.isDirectory() && !newFile.exists() && file.renameTo(newFile)) {
                        // Both name and File are updated, so a later rename or tap uses the new
                        // file.
                        fitem.setName(newFile.getName());
                        fitem.setData(newFile);
                        outer.fragment.adapter.notifyDataSetChanged();
                        Toast.makeText(outer.fragment.getActivity(), R.string.msg_renamed_name, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Deletes the given playlists and lists the rest once the deletion is done.
     */
    static class DeleteAndReloadTask extends DeletePlaylistTask {
        final PlaylistFragment fragment;

        DeleteAndReloadTask(PlaylistFragment fragment, Context context, RecyclerItem item) {
            super(context, item);
            this.fragment = fragment;
        }

        @Override
        protected void showResult(String errorString) {
            // The list is reloaded after the base result is shown, whether or not an error string
            // was given.
            super.showResult(errorString);
            fragment.reloadIfStale();
        }
    }
}
