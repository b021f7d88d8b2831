/*
 * Browses local storage folders as a stack of visited folders and playlist files, and lets the
 * user play or act on what it lists. The stack lives in items: it is loaded from settings in
 * onCreate and saved with HistoryTransfer after every push or pop. onCreateLoader builds a
 * LocalFileLoader from the stack's top, and handleLoadResult shows the rows and restores the
 * scroll position that pushItem saved on the previous top. Clicks push a folder or file, pop on
 * the header row, or hand a media row to RegisterPlayOrderTask with FolderItemSelector. Long
 * clicks start a multi-select mode whose actions gather tracks through getTracks.
 */
package jp.co.melvovo.android.localplayer.fragment.localfile;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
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

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter;
import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.FolderItem;
import jp.co.melvovo.android.localplayer.core.bean.HeaderInfo;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.PlaylistViewItem;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.core.fragment.ItemSelectionFragment;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.core.view.DividerItemDecoration;
import jp.co.melvovo.android.localplayer.core.view.ObservableRecyclerView;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlaylistContentProvider;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.ItemSelector;
import jp.co.melvovo.android.localplayer.media.MediaFile;
import jp.co.melvovo.android.localplayer.media.RegisterPlayOrderTask;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MediaUtils;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

import org.lucasr.twowayview.ItemClickSupport;
import org.lucasr.twowayview.ItemSelectionSupport;

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished receives an untyped result and casts
 * it to SearchResult.
 */
public class LocalFileFragment extends ItemSelectionFragment implements LoaderManager.LoaderCallbacks
{
    static final String TAG = LocalFileFragment.class
            .getSimpleName();

    private ItemSelectionSupport selectionSupport;
    LocalFileAdapter adapter;
    protected RecyclerView.LayoutManager layoutManager;
    private RecyclerView.ItemDecoration itemDecoration;
    /**
     * History stack of opened folders and playlist files, with the top at the end; with an empty
     * stack onCreateLoader passes null to the loader. onCreate replaces this initial empty list
     * with the saved history.
     */
    protected List<RecyclerItem> items = new ArrayList<RecyclerItem>();
    private View rootView;

    /**
     * Holds this fragment so the action-mode callbacks can reach its selection and track helpers.
     */
    private AbsListView.MultiChoiceModeListener multiChoiceListener = new MultiChoiceListener(this);

    /**
     * Converts history entries to stored strings and back; passed to every loadHistory and
     * saveHistory call so both directions stay consistent.
     */
    private Setting.ObjectTransfer objectTransfer = new HistoryTransfer(this);

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The cast relies on every loader this fragment creates yielding a SearchResult, as
        // onCreateLoader's LocalFileLoader does.
        handleLoadResult(loader, (SearchResult) data);
    }

    public static LocalFileFragment newInstance(int page) {
        // The page index travels in the arguments Bundle, which Android keeps when it recreates
        // the fragment.
        Bundle args = new Bundle();
        args.putInt("ARG_PAGE_POSITION", page);
        LocalFileFragment fragment = new LocalFileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registration here is undone in onDetach, so the listener is held only while the fragment
        // is attached.
        addDragListener(this);
    }

    public int getLayoutId() {
        return R.layout.fragment_medialist;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        removeDragListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the empty initial stack with the saved history; objectTransfer is passed so
        // stored strings can be turned back into items.
        items = settings.loadHistory(objectTransfer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The view is built once and reused; on later calls it is first detached from its old
        // parent, because Android throws when a view that already has a parent is added to
        // another.
        if(rootView != null) {
            if (rootView.getParent() != null) {
                ((ViewGroup)rootView.getParent()).removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(
                    getLayoutId(), container, false);

            recyclerView = (ObservableRecyclerView) rootView.findViewById(R.id.recycler);
            layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLongClickable(true);
            itemDecoration = new DividerItemDecoration(getActivity(), 1);
            recyclerView.addItemDecoration(itemDecoration);

            selectionSupport = ItemSelectionSupport.addTo(recyclerView);

            adapter = new LocalFileAdapter(this, createHeaderPadding(inflater));
            adapter.setItemSelection(selectionSupport);

            recyclerView.setAdapter(adapter);

            // Click handling is attached to the RecyclerView itself; both listeners are static
            // nested classes that hold only this fragment.
            ItemClickSupport clickSupport = ItemClickSupport.addTo(recyclerView);
            clickSupport.setOnItemClickListener(new ItemClickListener(this));
            clickSupport.setOnItemLongClickListener(new ItemLongClickListener(this));
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only between onResume and onPause, so bus events are not delivered while the
        // fragment is paused.
        EventBus.getDefault().register(this);

        ensureLoaded();

        handler.sendEmptyMessage(101);
    }

    @Override
    public void onDestroy() {
        releaseLoader();
        super.onDestroy();
    }

    @Override
    public String getAppName(Context context) {
        return context.getString(R.string.label_select_sdcard);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.file_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        int order = settings.getSortType();
        MenuItem item = menu.findItem(R.id.action_sort_type);
        // Sort type 0 checks the date entry and 1 checks the name entry; any other stored value
        // leaves both unchecked.
        switch (order) {
            case 0:
                item.getSubMenu().findItem(R.id.action_sort_type_date).setChecked(true);
                break;
            case 1:
                item.getSubMenu().findItem(R.id.action_sort_type_name).setChecked(true);
                break;
        }
        // The set-home entry is hidden when isMainActivity reports true, and only if the menu has
        // that entry.
        if (isMainActivity()) {
            item = menu.findItem(R.id.action_set_home);
            if (item != null) {
                item.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unhandled ids return false so the activity or other fragments can still handle them.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_select: {
                startSelection(-1);
                break;
            }
            case R.id.action_sort_type_date: {
                settings.setSortType(0);
                reloadIfStale();
                break;
            }
            case R.id.action_sort_type_name: {
                settings.setSortType(1);
                reloadIfStale();
                break;
            }
            case R.id.action_reload: {
                reloadIfStale();
                break;
            }
            case R.id.action_set_home: {
                // Stores home type 0 and then restarts the app so the new home choice is used from
                // the start.
                settings.setHomeType(0);
                restartApp();
                break;
            }
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public Loader<SearchResult> onCreateLoader(int id, Bundle args) {
        // The loader always starts from the top of the history stack and receives null when the
        // stack is empty. forceLoad starts the work at once instead of waiting for startLoading.
        showProgress();
        RecyclerItem item = peekLastItem();
        LocalFileLoader loader = new LocalFileLoader(getActivity(), item);
        loader.forceLoad();
        return loader;
    }

    public void handleLoadResult(Loader<SearchResult> loader, SearchResult data) {
        // data must not be null. The log counts the entries; the adapter shows the display rows.
        LogUtil.debug(TAG, "onLoadFinished: #" + pageNumber + " " + data.items.size());

        hideProgress();
        // An error is only shown as a toast; the display rows returned with it are still applied.
        if (data.error != null) {
            Toast.makeText(getActivity(), data.error, Toast.LENGTH_SHORT).show();
        }
        adapter.setItems(data.displayItems);
        adapter.notifyDataSetChanged();
        // Scroll state is restored only after the new rows are in the adapter, so the restored
        // position applies to the new list.
        restoreState();
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Only hides the progress indicator; the adapter keeps its current rows.
        hideProgress();
    }

    public Bundle getExtras() {
        return null;
    }

    @Override
    public boolean navigateBack() {
        // Back is consumed only when the stack has an entry to pop. For example, a stack [A, B]
        // becomes [A] and the listing reloads for A, while an empty stack returns false so the
        // caller handles back.
        boolean result = false;
        if(items.size() > 0) {
            popLastItem();
            reloadIfStale();
            result = true;
        }
        return result;
    }

    @Override
    public ItemSelector getItemSelector() {
        return itemSelector;
    }

    /**
     * Turns a folder item into its playable children; also given to RegisterPlayOrderTask when a
     * media row is clicked.
     */
    ItemSelector itemSelector = new FolderItemSelector(this);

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
    public PlaylistParser getPlaylistParser() {
        // A new parser is created on every call.
        return LocalFileLoader.createPlaylistParser(getActivity());
    }

    /**
     * 履歴ヘッダーのアイテムを取得する
     *
     * @return RecyclerItem アイテムオブジェクト
     */
    public RecyclerItem peekLastItem() {
        // Returns null on an empty stack, which onCreateLoader and restoreState both accept.
        RecyclerItem lastitem = null;
        final int size = this.items.size();
        if (size > 0) {
            lastitem = this.items.get(size - 1);
        }
        return lastitem;
    }

    /**
     * 履歴ヘッダーのアイテムを除去する
     *
     * @return RecyclerItem アイテムオブジェクト
     */
    public RecyclerItem popLastItem() {
        // History is saved only when an entry was actually removed; popping an empty stack returns
        // null and writes nothing.
        RecyclerItem lastitem = null;
        final int size = this.items.size();
        if (size > 0) {
            lastitem = this.items.remove(size - 1);

            // 履歴を設定に保存する
            settings.saveHistory(this.items, objectTransfer);
        }
        return lastitem;
    }

    /**
     * 履歴ヘッダーのアイテムを追加する
     *
     * @param item
     */
    public void pushItem(RecyclerItem item) {
        //リストの移動位置状態保存
        RecyclerItem pushitem = peekLastItem();
        // Before the new item covers it, the current top stores the list's scroll position so that
        // restoreState can return to it later. For example, at folder A scrolled down, opening B
        // stores A's position; going back pops B, reloads A and restores that position. With no
        // layout manager yet, the old state is cleared.
        if (pushitem != null) {
            if (layoutManager != null) {
                pushitem.setSavedState(layoutManager.onSaveInstanceState());
            } else {
                pushitem.setSavedState(null);
            }
        }
        this.items.add(item);

        // 履歴を設定に保存する
        settings.saveHistory(this.items, objectTransfer);
    }

    /**
     * リストビューの状態を復元する
     */
    private void restoreState() {
        LogUtil.debug(TAG, "restoreSavedState #" + pageNumber);
        // A Bundle saved by the base class is applied first; the history top's own state is
        // applied after it, so the top's state wins when both exist.
        Bundle state = takeSavedState();
        if (state != null) {
            if (state.containsKey("layoutManager")) {
                layoutManager.onRestoreInstanceState(state.getParcelable("layoutManager"));
            }
        }

        //リストの移動位置状態復元
        RecyclerItem peekitem = peekLastItem();
        if (peekitem != null) {
            if (peekitem.getSavedState() != null) {
                layoutManager.onRestoreInstanceState(peekitem.getSavedState());
            }
        }
    }

    /**
     * Each checked row is expanded by its data type: playlists into their members, playlist files
     * through the parser, and single tracks as they are. Rows of any other type add nothing, and
     * nothing checked gives an empty list.
     */
    public List<ITrack> getTracks() {
        List<ITrack> tracks = new ArrayList<ITrack>();
        List<RecyclerItem> checkedItems = getCheckedItems();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        for (RecyclerItem item : checkedItems) {
            if (item.getData() instanceof PlaylistViewItem) {
                addPlaylistTracks(tracks, (PlaylistViewItem) item.getData());
            } else if (item.getData() instanceof FileViewItem) {
                addFileTracks(tracks, (FileViewItem) item.getData());
            } else if (item.getData() instanceof ITrack) {
                ITrack track = (ITrack) item.getData();
                // Tracks not yet in the cache index get an insert queued, and all queued inserts
                // go to the provider in one batch after the loop.
                ITrack lasttrack = CacheIndexHelper.getCache(getActivity(), track.getUri());
                if (lasttrack == null) {
                    CacheIndexHelper.addInsertOperation(getActivity(), track, operations);
                }
                tracks.add(track);
            }
        }

        // A failed batch is only logged; the collected tracks are still returned.
        if (operations.size() > 0) {
            try {
                getActivity().getContentResolver().applyBatch("jp.co.melvovo.android.localplayer.free.playorder", operations);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            } catch (OperationApplicationException ex) {
                ex.printStackTrace();
            }
        }

        return tracks;
    }

    /**
     * Returns the URI of each track from getTracks, in the same order, so it has the same
     * cache-insert side effect.
     */
    public String[] getTrackPaths() {
        List<ITrack> tracks = getTracks();
        List<String> ids = new ArrayList<String>();
        for (ITrack t : tracks) {
            ids.add(t.getUri());
        }
        return ids.toArray(new String[0]);
    }

    public void addPlaylistTracks(List<ITrack> tracks, PlaylistViewItem playlist) {
        Cursor c = null;
        try {
            Uri extUrl;
            String[] cols = null;
            String where = null;
            String[] wherVal = null;
            String sort = null;

            // System playlists are read from MediaStore members, in their play order. Others
            // come from the app's provider, filtered by playlist id and sorted by f_index.
            if (playlist.isAudioStore()) {
                extUrl = MediaStore.Audio.Playlists.Members.getContentUri("external",
                        playlist.getId());
                sort = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
            } else {
                extUrl = PlaylistContentProvider.playlistItemUri;
                cols = null;
                where = "f_playlist_id = ?";
                wherVal = new String[]{String.valueOf(playlist.getId())};
                sort = "f_index";
            }
            c = getActivity().getContentResolver()
                    .query(extUrl, cols, where, wherVal, sort);
            // A null or empty cursor adds nothing.
            if (c != null && c.moveToFirst()) {
                do {
                    // MediaStore rows are mapped column by column, with the audio id used as the
                    // track id; provider rows are read by the MediaMetaInfo cursor constructor.
                    if (playlist.isAudioStore()) {
                        String path = c.getString(c.getColumnIndex(MediaStore.Audio.Playlists.Members.DATA));
                        MediaMetaInfo builder = new MediaMetaInfo();
                        builder.setId(c.getLong(c.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID)));
                        builder.setTitle(c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE)));
                        builder.setAlbum(c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM)));
                        builder.setArtist(c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST)));
                        builder.setPath(path);
                        builder.setDuration(c.getLong(c.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION)));
                        tracks.add(builder);
                    } else {
                        tracks.add(new MediaMetaInfo(c));
                    }
                } while (c.moveToNext());
            }
        } finally {
            // The cursor is closed even when reading a row throws.
            if (c != null) {
                c.close();
            }
        }
    }

    public void addFileTracks(List<ITrack> tracks, FileViewItem item) {
        PlaylistParser parser = LocalFileLoader.createPlaylistParser(getActivity());
        try {
            // Parse failures are only logged and leave tracks unchanged, so one unreadable
            // playlist file does not stop the other checked items from being collected.
            List<MediaMetaInfo> list = parser.parse(item);
            tracks.addAll(list);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    static class MultiChoiceListener implements AbsListView.MultiChoiceModeListener {
        final LocalFileFragment fragment;

        MultiChoiceListener(LocalFileFragment fragment) {
            this.fragment = fragment;
        }

        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        }

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            fragment.getActivity().getMenuInflater().inflate(R.menu.localfile_selection_menu, menu);//選択メニュー追加
            return true;
        }

        /**
         * Returning false tells the framework the action menu was not changed.
         */
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Each handled action finishes the mode, which calls onDestroyActionMode and ends the
            // selection; an unknown id leaves the mode open.
            switch (item.getItemId()) {
                case R.id.action_tag_search: {
                    List<ITrack> tracks = fragment.getTracks();
                    if (tracks != null) {
                        fragment.searchCoverArt(tracks.toArray(new ITrack[0]));
                    }
                    mode.finish();
                    break;
                }
                case R.id.action_tag_edit: {
                    String[] trackIds = fragment.getTrackPaths();
                    if (trackIds != null) {
                        fragment.editTags(trackIds);
                    }
                    mode.finish();
                    break;
                }
                case R.id.action_add: {
                    List<RecyclerItem> recycers = fragment.getCheckedItems();
                    // Nothing is registered for an empty selection, but the mode is still closed.
                    if (recycers.size() > 0) {
                        fragment.showRegisterOptions(recycers.toArray(new RecyclerItem[0]));
                    }
                    mode.finish();
                    break;
                }
                case R.id.action_replace: {
                    List<RecyclerItem> recycers = fragment.getCheckedItems();
                    if (recycers.size() > 0) {
                        fragment.replacePlayOrder(recycers.toArray(new RecyclerItem[0]));
                    }
                    mode.finish();
                    break;
                }
            }
            return false;
        }

        public void onDestroyActionMode(ActionMode mode) {
            fragment.endSelection();
        }
    }

    static class HistoryTransfer implements Setting.ObjectTransfer {
        final LocalFileFragment fragment;

        HistoryTransfer(LocalFileFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public String toData(RecyclerItem.IRecyclerItem item) {
            // Only folder and file items are stored, as absolute paths taken from their File data;
            // any other item type yields null.
            String path;
            if (item instanceof FolderItem) {
                path = ((File) (((FolderItem) item).getData())).getAbsolutePath();
            } else if (item instanceof FileViewItem) {
                path = ((File) (((FileViewItem) item).getData())).getAbsolutePath();
            } else {
                path = null;
            }
            return path;
        }

        @Override
        public RecyclerItem fromData(String data) {
            RecyclerItem item = null;
            // The kind is decided when the history is restored: a path that is a directory now
            // becomes a folder item, and anything else, including a path that no longer exists,
            // becomes a file item. data must not be null, since the File constructor throws on
            // null.
            File dir = new File(data);
            if (dir.isDirectory()) {
                FolderItem iitem = new FolderItem(dir.getName(), dir,
                        R.drawable.ic_action_folder);
                item = new RecyclerItem(iitem);
            } else {
                FileViewItem iitem = new FileViewItem(dir.getName(), dir,
                        R.drawable.ic_action_playlist);
                item = new RecyclerItem(iitem);
            }
            return item;
        }
    }

    static class FolderItemSelector implements ItemSelector {
        final LocalFileFragment fragment;

        FolderItemSelector(LocalFileFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public List<RecyclerItem> selectItems(RecyclerItem item) {
            // Items other than folders give an empty list, and so does a folder whose listing
            // fails, because listFiles then returns null.
            List<RecyclerItem> items = new ArrayList<RecyclerItem>();
            if (item.getData() instanceof FolderItem) {
                File[] files = ((File) ((FolderItem) item.getData()).getData()).listFiles();
                if (files != null) {
                    for (int j = 0; j < files.length; j++) {
                        // Unreadable and hidden entries are skipped; the order is whatever
                        // listFiles returns, which is not sorted.
                        if (files[j].canRead() && !files[j].isHidden()
                                && files[j].isAbsolute()) {
                            if (files[j].isDirectory()) {
                                FolderItem iitem = new FolderItem(
                                        files[j].getName(), files[j],
                                        R.drawable.ic_action_folder);
                                items.add(new RecyclerItem(iitem));
                            } else if (files[j].isFile()) {
                                // A file is listed only when its name maps to an audio type and
                                // its metadata has a title that is not unknown.
                                MediaFile.MediaFileType type = MediaFile.getFileType(files[j].getName());
                                if (type != null && MediaFile.isAudioFileType(type.fileType)) {
                                    MediaMetaInfo info = MediaUtils.getMediaMetaInfo(fragment.getActivity(), files[j]);
                                    if (info != null) {
                                        if (!MiscUtils.isUnknown(info.getTitle())) {
                                            items.add(new RecyclerItem(info));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return items;
        }
    }

    static class ItemClickListener implements ItemClickSupport.OnItemClickListener {
        final LocalFileFragment fragment;

        ItemClickListener(LocalFileFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onItemClick(RecyclerView parent, View child, int position, long id) {
            Log.d(LocalFileFragment.TAG, "onItemClick:"+position);

            // While the action mode is open, a click only toggles the row's checked state.
            if (fragment.getActionMode() != null) {
                fragment.toggleItemChecked(position);
            } else {
                RecyclerItem item = fragment.adapter.getItem(position);
                if(item != null) {
                    // Opening a playlist file and opening a folder are handled the same way: push
                    // the item, then reload so the next listing is built from it.
                    if (item.getData() instanceof FileViewItem) {
                        fragment.pushItem(item);

                        fragment.reloadIfStale();

                    } else  if (item.getData() instanceof FolderItem) {
                        fragment.pushItem(item);

                        fragment.reloadIfStale();
                    } else if(item.getData() instanceof MediaMetaInfo) {
                        // A media row is passed to the task together with the folder selector.
                        RegisterPlayOrderTask task = new RegisterPlayOrderTask(
                                fragment.getActivity(), fragment.itemSelector);
                        task.execute(item);

                    } else if (item.getData() instanceof HeaderInfo) {
                        // The header row goes up one level by popping the history and reloading.
                        fragment.popLastItem();
                        fragment.reloadIfStale();
                    }
                }
            }
        }
    }

    static class ItemLongClickListener implements ItemClickSupport.OnItemLongClickListener {
        final LocalFileFragment fragment;

        ItemLongClickListener(LocalFileFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onItemLongClick(RecyclerView parent, View child, int position, long id) {
            // A long click starts selection at that row only when no action mode is open, and
            // consumes the event; otherwise it returns false so the event passes on.
            if (fragment.getActionMode() == null) {
                fragment.startSelection(position);
                return true;
            }
            return false;
        }
    }
}
