package jp.co.melvovo.android.localplayer.fragment.playlist;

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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.kayosystem.android.quickaction.ActionItem;
import com.kayosystem.android.quickaction.QuickAction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter;
import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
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
import jp.co.melvovo.android.localplayer.util.LogUtil;

import org.lucasr.twowayview.ItemClickSupport;
import org.lucasr.twowayview.ItemSelectionSupport;

/**
 * プレイリスト一覧画面
 */
public class PlaylistFragment extends ItemSelectionFragment
        implements LoaderManager.LoaderCallbacks<SearchResult> {
    /**
     * Log tag shared with the anonymous-style listener classes in this package, which log through
     * PlaylistFragment.TAG.
     */
    static final String TAG = PlaylistFragment.class.getSimpleName();

    /**
     * Kept across onDestroyView/onCreateView so the list and its adapter are built only once per
     * fragment instance.
     */
    private View rootView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.ItemDecoration itemDecoration;
    PlaylistAdapter adapter;
    private ItemSelectionSupport selectionSupport;
    RecyclerItem selectedItem;

    QuickAction quickAction;

    private ItemSelector itemSelector = new PlaylistFragment$1(this);

    private AbsListView.MultiChoiceModeListener multiChoiceListener = new PlaylistFragment$2(this);

    /**
     * The page position is stored under "ARG_PAGE_POSITION" in the arguments bundle so it survives
     * fragment re-creation.
     */
    public static PlaylistFragment newInstance(int position) {
        final Bundle b = new Bundle();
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
        // Registered here and removed in onDetach, so the listener is held only while attached to
        // an activity.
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

        // A reused root view may still be attached to the previous container, and a View can have
        // only one parent. It must be detached before it is returned, or adding it again throws
        // IllegalStateException.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            // First creation only: everything below wires the RecyclerView once, and later calls
            // skip this block.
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

            selectionSupport = ItemSelectionSupport.addTo(recyclerView);
            adapter = new PlaylistAdapter(this, createHeaderPadding(inflater));
            adapter.setItemSelection(selectionSupport);
            recyclerView.setAdapter(adapter);

            final ItemClickSupport itemClick = ItemClickSupport.addTo(recyclerView);
            itemClick.setOnItemClickListener(new PlaylistFragment$3(this));
            // PlaylistFragment$4 shows the quick action menu only when no action mode is active.
            itemClick.setOnOptionClickListener(new PlaylistFragment$4(this));
            itemClick.setOnItemLongClickListener(new PlaylistFragment$5(this));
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
        // Paired with register in onResume, so events are not delivered while paused. The loader
        // is released here and rebuilt by reloadIfStale on resume.
        MyApplication.getEventBus().unregister(this);
        releaseLoader();
    }

    @Override
    public void onResume() {
        super.onResume();
        MyApplication.getEventBus().register(this);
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
        // Playlist types: 0 is history, 1 is MediaStore and 2 is file. Any other value leaves no
        // radio item checked.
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
            startSelection(-1);
        } else if (id == R.id.action_category_type_history) {
            // The loader lists the children of selectedItem, so clearing it before reloading
            // returns to the top-level list of the new type.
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
            return false;
        }
        return true;
    }

    @Override
    public Loader<SearchResult> onCreateLoader(int id, Bundle args) {
        LogUtil.debug(TAG, "CachelistState onCreateLoader");
        // Progress stays visible until onLoadFinished or onLoaderReset hides it.
        showProgress();
        // The loader receives the current selectedItem. Changing selectedItem has no effect until
        // the next reload.
        PlaylistLoader loader = new PlaylistLoader(this, selectedItem);
        loader.forceLoad();
        return loader;
    }

    public void handleSearchResult(Loader<SearchResult> loader, SearchResult result) {
        LogUtil.debug(TAG, "onLoadFinished: #" + pageNumber + " " + result.items.size());

        hideProgress();
        // The whole item list is replaced and a full change is notified. Layout state is restored
        // afterwards so the saved scroll position applies to the populated list.
        adapter.setItems(result.items);
        adapter.notifyDataSetChanged();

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

    /**
     * When drilled into a selected playlist, this consumes the call by clearing the selection and
     * reloading the top level, returning true. At the top level it returns false.
     */
    @Override
    public boolean navigateBack() {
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
        // Before onCreateView the layout manager is null and an empty bundle is returned.
        if (layoutManager != null) {
            bundle.putParcelable("layoutManager", layoutManager.onSaveInstanceState());
        }
        return bundle;
    }

    /**
     * クイックアクションメニューの設定
     */
    private void setupQuickAction() {
        // The action ids here must match the ones handled in PlaylistFragment$6.
        ActionItem replaceItem = new ActionItem(R.id.action_replace, getString(R.string.action_play),
                getResources().getDrawable(R.drawable.ic_action_play));
        ActionItem addItem = new ActionItem(R.id.action_add, getString(R.string.action_add),
                getResources().getDrawable(R.drawable.ic_action_add));
        ActionItem deleteItem = new ActionItem(R.id.action_delete, getString(R.string.action_delete),
                getResources().getDrawable(R.drawable.ic_action_delete));
        ActionItem renameItem = new ActionItem(R.id.action_rename, getString(R.string.action_rename),
                getResources().getDrawable(R.drawable.ic_action_rename));

        quickAction = new QuickAction(getActivity(), 0);
        quickAction.addActionItem(replaceItem);
        quickAction.addActionItem(addItem);
        quickAction.addActionItem(deleteItem);
        quickAction.addActionItem(renameItem);
        quickAction.setOnActionItemClickListener(new PlaylistFragment$6(this));
    }

    private void restoreLayoutState() {
        LogUtil.debug(TAG, "restoreSavedState #" + pageNumber);
        Bundle state = takeSavedState();
        // Restores only when the bundle contains the "layoutManager" key written by saveState.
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
        Cursor c = null;
        try {
            Uri uri;
            String sortorder;
            String target;
            String[] targetarg;
            if (viewitem.isAudioStore()) {
                uri = MediaStore.Audio.Playlists.Members.getContentUri("external",
                        viewitem.getId());
                sortorder = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
                target = null;
                targetarg = null;
            } else {
                uri = PlaylistContentProvider.playlistItemUri;
                target = "f_playlist_id = ?";
                targetarg = new String[]{String.valueOf(viewitem.getId())};
                sortorder = "f_index";
            }
            c = getActivity().getContentResolver().query(uri, null, target,
                    targetarg, sortorder);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        // MediaStore member rows are mapped field by field. App provider rows go
                        // straight to the MediaMetaInfo cursor constructor.
                        if (viewitem.isAudioStore()) {
                            String path = c
                                    .getString(c
                                            .getColumnIndex(MediaStore.Audio.Playlists.Members.DATA));

                            MediaMetaInfo info = new MediaMetaInfo();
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

    /**
     * An IOException while parsing only prints a stack trace. That file contributes no tracks, and
     * the other selected items are still collected.
     */
    private void addFileTracks(List<ITrack> trks, FileViewItem fitem) {
        PlaylistParser parser = PlaylistLoader.createParser(this.getActivity());
        try {
            trks.addAll(parser.parse(fitem));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects tracks in the order of the checked items. Tracks missing from the cache index are
     * queued as inserts and written in one batch after the loop.
     */
    final List<ITrack> getSelectedTracks() {
        List<ITrack> trks = new ArrayList<ITrack>();
        List<RecyclerItem> selected = getCheckedItems();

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
                ITrack icon = CacheIndexHelper.getCache(getActivity(), local.getUri());
                if (icon == null) {
                    CacheIndexHelper.addInsertOperation(getActivity(), local, operations);
                }
                trks.add(local);
            }
        }
        // applyBatch is called only when at least one insert was queued. On failure the exception
        // is printed and the tracks are still returned.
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
     * Returns paths in the same order as getSelectedTracks, including its cache index inserts.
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
        // The current selectedItem is passed along so the task knows which level the items belong
        // to.
        PlaylistFragment$7 task = new PlaylistFragment$7(this, getActivity(), selectedItem);
        task.execute(items);
    }
}
