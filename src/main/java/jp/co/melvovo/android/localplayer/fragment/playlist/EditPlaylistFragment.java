/*
 * Lets the user reorder, check and remove the tracks of one list (a stored playlist, a playlist
 * file, or the current play order) and then write the result back. onCreate reads the arguments
 * into currentItem, and onCreateLoader builds a PlaylistLoader for it whose SearchResult fills the
 * adapter in onLoadFinished. A drag handle reorders rows, and a modal multi-choice mode mirrors
 * the list's checked rows into the adapter's own flags, which every "checked" getter reads. Submit
 * passes the adapter's rows to saveItems, which picks its write path by the type of currentItem's
 * data and deletes the source instead when no rows are left. The save and add dialogs hand rows to
 * register tasks, with each row standing for itself through PlaylistItemSelector.
 */
package jp.co.melvovo.android.localplayer.fragment.playlist;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.OnItemMovedListener;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.TouchViewDraggableManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.melvovo.android.localplayer.activity.tagedit.EditTagActivity;
import jp.co.melvovo.android.localplayer.activity.tagedit.SearchCoverArt;
import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.PlaylistViewItem;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.core.dialog.IndexFileSelectDialog;
import jp.co.melvovo.android.localplayer.core.fragment.BaseFragment;
import jp.co.melvovo.android.localplayer.db.PlaylistHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.db.provider.PlaylistContentProvider;
import jp.co.melvovo.android.localplayer.fragment.localfile.PlaylistParser;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.ItemSelector;
import jp.co.melvovo.android.localplayer.media.RegisterPlayOrderTask;
import jp.co.melvovo.android.localplayer.media.RegisterPlaylistTask;
import jp.co.melvovo.android.localplayer.media.RegisterType;
import jp.co.melvovo.android.localplayer.service.MediaPlayerService;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.LogUtil;

/**
 * Serves as its own loader callback, so the loader's result goes straight into the adapter here.
 */
public class EditPlaylistFragment extends BaseFragment implements LoaderCallbacks<SearchResult> {
    /**
     * Tag used by the debug logs of this class and its nested listeners.
     */
    static final String TAG = EditPlaylistFragment.class.getSimpleName();
    /**
     * Set when the selection mode starts and cleared when it ends, so handleBack knows whether a
     * mode is open to close.
     */
    ActionMode actionMode;
    /**
     * Handed to every register task started from here. Each row is registered as itself.
     */
    ItemSelector itemSelector = new PlaylistItemSelector(this);
    /**
     * Package-private so the nested static listeners can reach it through their fragment
     * reference. Created only on the first onCreateView.
     */
    EditListAdapter adapter;
    private View rootView;
    /**
     * Set once in onCreate. The class of its data decides both what is loaded and which branch of
     * saveItems runs.
     */
    private RecyclerItem currentItem;
    private AbsListView.MultiChoiceModeListener multiChoiceListener = new MultiChoiceListener(this);

    /**
     * The intent's extras become the arguments that onCreate reads: "type", "id", "isAudioStore"
     * and "extra". An intent with no extras leaves the arguments null, which onCreate treats as
     * the play order.
     */
    static public EditPlaylistFragment newInstance(final Intent intent) {
        EditPlaylistFragment fragment = new EditPlaylistFragment();
        fragment.setArguments(intent.getExtras());
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The inflated view is kept and reused. A reused view is first detached from its old
        // parent, because an Android view can belong to only one parent and adding it again would
        // throw.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(getLayoutId(), container, false);
            listView = (DynamicListView) rootView.findViewById(android.R.id.list);
            // Modal multi-choice makes a long press start an action mode driven by
            // multiChoiceListener instead of a plain check.
            listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            listView.setMultiChoiceModeListener(multiChoiceListener);
            ((ListView) listView).addHeaderView(inflater.inflate(R.layout.header_padding, null), null, false);
            ((ListView) listView).addFooterView(inflater.inflate(R.layout.footer_padding, null), null, false);
            ((ListView) listView).setFooterDividersEnabled(false);
            adapter = new EditListAdapter(getActivity());
            listView.setAdapter(adapter);

            ((DynamicListView) listView).enableDragAndDrop();
            ((DynamicListView) listView).setDraggableManager(new TouchViewDraggableManager(R.id.drag_handle));
            ((DynamicListView) listView).setOnItemMovedListener(new MyOnItemMovedListener(this));
            ((DynamicListView) listView).setOnItemLongClickListener(new MyOnItemLongClickListener(this));
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A "PlaylistViewItem" type rebuilds a stub item from its id and audio-store flag. A
        // "FileViewItem" type wraps the File passed under "extra". Arguments without a "type" key
        // mean the play order is being edited.
        if (getArguments() != null && getArguments().containsKey("type")) {
            String type = getArguments().getString("type");
            if ("PlaylistViewItem".equals(type)) {
                long _id = getArguments().getLong("id");
                PlaylistViewItem item = new PlaylistViewItem(_id, null, null, null);
                item.setAudioStore(getArguments().getBoolean("isAudioStore"));
                currentItem = new RecyclerItem(item);
            } else if ("FileViewItem".equals(type)) {
                File data = (File) getArguments().getSerializable("extra");
                currentItem = new RecyclerItem(new FileViewItem(null, data, 0));
            }
        } else {
            currentItem = new RecyclerItem(new PlayOrderRecyclerItem());
        }
        ensureLoaded();
    }

    public int getLayoutId() {
        return R.layout.fragment_editplaylist;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items already in the menu, so only this editor's actions show.
        menu.clear();
        inflater.inflate(R.menu.edit_playlist_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Select checks every row. Save opens the dialog only when there are rows. Submit passes
        // all rows, even none, and saveItems reads an empty list as a request to delete the
        // source.
        switch (item.getItemId()) {
            case R.id.action_select:
                checkAll();
                result = true;
                break;
            case R.id.action_save:
                List<RecyclerItem> items = getItems();
                if (items.size() > 0) {
                    showSaveDialog(items.toArray(new RecyclerItem[0]));
                }
                result = true;
                break;
            case R.id.action_submit:
                saveItems(getItems());
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public Loader<SearchResult> onCreateLoader(int loaderId, Bundle bundle) {
        // The spinner shown here is hidden again in onLoadFinished or onLoaderReset.
        showProgress();
        PlaylistLoader loader = new PlaylistLoader(this, currentItem);
        // forceLoad starts the load at once for the newly created loader.
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<SearchResult> loader, SearchResult searchResult) {
        hideProgress();
        // The old rows are dropped before the new ones are set, so a reload replaces the list
        // rather than adding to it. The notify call makes the list redraw.
        adapter.clearItems();
        adapter.setItems(searchResult.items);
        // notify
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader loader) {
        hideProgress();
    }

    @Override
    public boolean handleBack() {
        // Back is consumed only to close an open selection mode. Returning false lets the host
        // handle it as usual.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
            return true;
        }
        return false;
    }

    final void finishActivity() {
        getActivity().finish();
    }

    /**
     * With rows, a file source is rewritten by a task that closes the activity when done. A stored
     * playlist is updated at once, unless it comes from the audio store, where it is left
     * untouched and the activity still closes. The play order is replaced by a task that closes
     * the activity when done.
     */
    public void saveItems(List<RecyclerItem> items) {
        if (items != null && items.size() > 0) {
            if (currentItem.getData() instanceof FileViewItem) {
                File f = (File) ((FileViewItem) currentItem.getData()).getData();
                new SavePlaylistFileTask(this, getActivity(), itemSelector, null, f, RegisterType.Replace)
                        .execute(items.toArray(new RecyclerItem[0]));
            } else if (currentItem.getData() instanceof PlaylistViewItem) {
                PlaylistViewItem playlistViewItem = (PlaylistViewItem) currentItem.getData();
                if (!playlistViewItem.isAudioStore()) {
                    PlaylistHelper.updatePlaylist(getActivity(), playlistViewItem.getId(), items.toArray(new RecyclerItem[0]));
                }
                finishActivity();
            } else if (currentItem.getData() instanceof PlayOrderRecyclerItem) {
                new SavePlayOrderTask(this, getActivity(), itemSelector, null, RegisterType.Replace)
                        .execute(items.toArray(new RecyclerItem[0]));
            }
        } else {
            // With no rows left, the source itself is removed and the activity closes, though an
            // audio-store playlist is not deleted.
            if (currentItem.getData() instanceof FileViewItem) {
                File f = (File) ((FileViewItem) currentItem.getData()).getData();
                if (f.exists()) {
                    f.delete();
                }
                finishActivity();
            } else if (currentItem.getData() instanceof PlaylistViewItem) {
                PlaylistViewItem playlistViewItem = (PlaylistViewItem) currentItem.getData();
                // The playlist's items are deleted by their f_playlist_id first, then the playlist
                // row itself by its id.
                if (!playlistViewItem.isAudioStore()) {
                    //PlaylistItem削除
                    getActivity().getContentResolver().delete(PlaylistContentProvider.playlistItemUri, "f_playlist_id = ?",
                            new String[]{String.valueOf(playlistViewItem.getId())});
                    //Playlist削除
                    getActivity().getContentResolver().delete(ContentUris.withAppendedId(PlaylistContentProvider.playlistUri, playlistViewItem.getId()), null, null);
                }
                finishActivity();
            } else if (currentItem.getData() instanceof PlayOrderRecyclerItem) {
                // Every play order row is deleted, then the player service gets a "reset" action
                // before the editor closes.
                getActivity().getContentResolver().delete(PlayOrderContentProvider.PLAYORDER_URI, null, null);
                Intent intent = new Intent(getActivity(), MediaPlayerService.class);
                intent.setAction("reset");
                getActivity().startService(intent);
                finishActivity();
            }
        }
    }

    /**
     * Locale.US keeps the twelve digits of year, month, day, hour and minute in ASCII whatever the
     * device locale. That keeps the default file name the same shape everywhere.
     */
    public void showSaveDialog(final RecyclerItem[] data) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
        final CharSequence[] items = new CharSequence[]{
                getString(R.string.label_replace_to_playorder),
                getString(R.string.label_save_to_file),
        };
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        // The listener keeps the rows array as it was when the dialog opened, so later checks or
        // drags do not change what is saved.
        adb.setItems(items, new SaveDialogListener(this, data, sdf));
        adb.create().show();
    }

    /**
     * Unlike SavePlayOrderTask, ReplaceTask does not finish the activity, so the editor stays open
     * after replacing.
     */
    public void replacePlaylist(RecyclerItem[] itemx) {
        new ReplaceTask(this, getActivity(), itemSelector, null, RegisterType.Replace).execute(itemx);
    }

    /**
     * Offers three choices whose order must match the which values handled in AddDialogListener.
     */
    public void showAddDialog(final RecyclerItem[] data) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
        final CharSequence[] items = new CharSequence[]{
                getString(R.string.label_add_to_playorder),
                getString(R.string.label_insert_to_playorder),
                getString(R.string.label_add_to_file),
        };
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setItems(items, new AddDialogListener(this, data, sdf));
        adb.create().show();
    }

    public void onSelectionChanged() {

    }

    /**
     * Caps the list's checked count at the number of adapter rows, since the list's own count also
     * covers the header and footer. For example, 7 checked with 5 rows reports 5.
     */
    public int getCheckedCount() {

        int checked = listView.getCheckedItemCount();
        int max = adapter.getCount();
        if (checked <= max) {
            return checked;
        } else {
            return max;
        }
    }

    public void checkAll() {
        // The count comes from the list, so the header and footer positions are included. In modal
        // mode each setItemChecked(true) also starts the action mode if needed and calls
        // onItemCheckedStateChanged, which mirrors the check into the adapter.
        int count = listView.getCount();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                listView.setItemChecked(i, true);
            }
        }
    }

    /**
     * Rows come out in adapter order, which already reflects any drags. This is the order that
     * gets saved.
     */
    public List<RecyclerItem> getItems() {
        List<RecyclerItem> tracker = new ArrayList<RecyclerItem>();
        for (int i = 0; i < adapter.getCount(); i++) {
            tracker.add(adapter.getRecyclerItem(i));
        }
        return tracker;
    }

    /**
     * Reads the adapter's flags, not the list's checked positions. Those flags are set by
     * onItemCheckedStateChanged and cleared by uncheckAll.
     */
    public RecyclerItem[] getCheckedItems() {
        List<RecyclerItem> tracker = new ArrayList<RecyclerItem>();
        for (int i = 0; i < adapter.getCount(); i++) {
            RecyclerItem item = adapter.getRecyclerItem(i);
            if (item.isChecked()) {
                tracker.add(item);
            }
        }
        return tracker.toArray(new RecyclerItem[0]);
    }

    /**
     * Casts each checked row's data to ITrack, so every checked row is expected to hold a track.
     */
    public ITrack[] getCheckedTracks() {
        List<ITrack> tracker = new ArrayList<ITrack>();
        for (int i = 0; i < adapter.getCount(); i++) {
            RecyclerItem item = adapter.getRecyclerItem(i);
            if (item.isChecked()) {
                tracker.add((ITrack) item.getData());
            }
        }
        return tracker.toArray(new ITrack[0]);
    }

    /**
     * Each given item is removed from the adapter in turn. The toast reports how many were passed
     * in; nothing is saved until submit.
     */
    final void removeItems(RecyclerItem[] items) {
        int count = items.length;
        for (int i = 0; i < count; i++) {
            RecyclerItem item = items[i];
            LogUtil.debug(TAG, i + " : " + item.getTitle());
            adapter.removeItem(item);
        }
        Toast.makeText(getActivity(), getString(R.string.msg_removed_positions, Integer.toString(count)),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * The editor's rows are tracks already, so a row stands for itself.
     */
    static class PlaylistItemSelector implements ItemSelector {
        final EditPlaylistFragment fragment;

        PlaylistItemSelector(EditPlaylistFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Returns a one-element list, so registering N rows registers exactly those N tracks in
         * the same order.
         */
        @Override
        public List<RecyclerItem> selectItems(RecyclerItem item) {
            List<RecyclerItem> items = new ArrayList<RecyclerItem>();
            items.add(item);
            return items;
        }
    }

    static class MultiChoiceListener implements AbsListView.MultiChoiceModeListener {
        final EditPlaylistFragment fragment;

        MultiChoiceListener(EditPlaylistFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode,
                                              int position, long id, boolean checked) {
            // The list counts the header as position 0, so list position 3 becomes adapter row 2.
            position = position - 1;// 0はヘッダーなので
            // Both branches title the mode with the same count, which is clamped by
            // getCheckedCount.
            int count = this.fragment.getCheckedCount();
            if (checked) {
                this.fragment.adapter.setItemChecked(position, checked);
                mode.setTitle(this.fragment.getResources()
                        .getQuantityString(R.plurals.msg_selected_item, count, count));
            } else {
                this.fragment.adapter.uncheckItem(position);
                mode.setTitle(this.fragment.getResources()
                        .getQuantityString(R.plurals.msg_selected_item, count, count));
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Stored so that handleBack can close the mode.
            this.fragment.actionMode = mode;
            // Returning true lets the action mode start with the selection menu.
            this.fragment.getActivity().getMenuInflater().inflate(R.menu.editplaylist_selection_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            Intent intent;
            switch (item.getItemId()) {
                case R.id.action_tag_search:
                    // Checked tracks are read before uncheckAll, because unchecking clears the
                    // adapter flags that getCheckedTracks reads.
                    new TagSearchTask(this, this.fragment.getActivity())
                            .execute(this.fragment.getCheckedTracks());
                    this.fragment.adapter.uncheckAll();
                    mode.finish();
                    break;
                case R.id.action_tag_edit:
                    // Collects each checked track's URI so the tag editor gets them under
                    // "key.target.uris".
                    ITrack[] items = this.fragment.getCheckedTracks();
                    String[] trackpaths = new String[items.length];
                    for (int i = 0; i < items.length; i++) {
                        trackpaths[i] = items[i].getUri();
                    }
                    intent = new Intent(this.fragment.getActivity(), EditTagActivity.class);
                    intent.putExtra("key.target.uris", trackpaths);
                    this.fragment.startActivityForResult(intent, 0);
                    this.fragment.adapter.uncheckAll();
                    mode.finish();
                    break;
                case R.id.action_add:
                    RecyclerItem[] itemx = this.fragment.getCheckedItems();
                    // The add dialog opens only when something is checked, but the selection is
                    // cleared and the mode closed either way.
                    if (itemx != null && itemx.length > 0) {
                        this.fragment.showAddDialog(itemx);
                    }
                    this.fragment.adapter.uncheckAll();
                    mode.finish();
                    break;
                case R.id.action_replace:
                    RecyclerItem[] repitems = this.fragment.getCheckedItems();
                    if (repitems != null && repitems.length > 0) {
                        this.fragment.replacePlaylist(repitems);
                    }
                    this.fragment.adapter.uncheckAll();
                    mode.finish();
                    break;
                case R.id.action_delete:
                    // The checked rows are captured before uncheckAll and finish, since both clear
                    // the flags. The removal runs after the mode is closed.
                    RecyclerItem[] items2 = this.fragment.getCheckedItems();
                    this.fragment.adapter.uncheckAll();
                    mode.finish();
                    this.fragment.removeItems(items2);
                    break;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the field stops handleBack from consuming Back. Unchecking the adapter
            // keeps no stale flags for the next selection.
            this.fragment.actionMode = null;
            this.fragment.adapter.uncheckAll();
        }

        /**
         * Searches cover art for the checked tracks; the toast tells when none was found.
         */
        static class TagSearchTask extends SearchCoverArt {
            final MultiChoiceListener listener;
            final Context context;

            TagSearchTask(MultiChoiceListener listener, Context context) {
                super(context);
                this.listener = listener;
                this.context = context;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // The base class finishes its own work first. A result of 0 then adds a toast
                // saying the search found nothing.
                super.onPostExecute(result);
                if (result == 0) {
                    Toast.makeText(context, R.string.msg_searching_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * The adapter has already swapped the rows when a drag moves one; the new order is saved on submit.
     */
    static class MyOnItemMovedListener implements OnItemMovedListener {
        final EditPlaylistFragment fragment;

        MyOnItemMovedListener(EditPlaylistFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onItemMoved(int from, int to) {
            // Only logs the move; the order is read from the adapter on save.
            LogUtil.debug(EditPlaylistFragment.TAG, "onItemMoved " + from + " -> " + to);
        }
    }

    /**
     * A long press is left to the list, which opens the selection mode on it.
     */
    static class MyOnItemLongClickListener implements AdapterView.OnItemLongClickListener {
        final EditPlaylistFragment fragment;

        MyOnItemLongClickListener(EditPlaylistFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            return false;
        }
    }

    /**
     * Writes the rows to the source playlist file with no parser and closes the editor once the
     * base task has finished.
     */
    static class SavePlaylistFileTask extends RegisterPlaylistTask {
        final EditPlaylistFragment fragment;

        SavePlaylistFileTask(EditPlaylistFragment editPlaylistFragment, Context context, ItemSelector itemSelector, PlaylistParser parser, File file, RegisterType registerType) {
            super(context, itemSelector, parser, file, registerType);
            fragment = editPlaylistFragment;
        }

        @Override
        protected void onPostExecute(String filename) {
            super.onPostExecute(filename);
            // Runs after the base class's post-execute, so the activity closes only after the
            // write has completed.
            this.fragment.finishActivity();
        }
    }

    /**
     * Replaces the play order with the rows, then closes the editor after the base class's
     * post-execute.
     */
    static class SavePlayOrderTask extends RegisterPlayOrderTask {
        final EditPlaylistFragment fragment;

        SavePlayOrderTask(EditPlaylistFragment editPlaylistFragment, Context context, ItemSelector itemSelector, PlaylistParser parser, RegisterType registerType) {
            super(context, itemSelector, parser, registerType);
            this.fragment = editPlaylistFragment;
        }

        @Override
        protected void onPostExecute(String filename) {
            super.onPostExecute(filename);
            this.fragment.finishActivity();
        }
    }

    /**
     * The save choices in their order: 0 makes the rows the play order, 1 writes them to a playlist
     * file, offered as "playlist" + the date + ".index" in the app's folder.
     */
    static class SaveDialogListener implements DialogInterface.OnClickListener {
        final EditPlaylistFragment fragment;
        final RecyclerItem[] data;
        final SimpleDateFormat sdf;

        SaveDialogListener(EditPlaylistFragment fragment, RecyclerItem[] data, SimpleDateFormat sdf) {
            this.fragment = fragment;
            this.data = data;
            this.sdf = sdf;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == 0) {
                fragment.replacePlaylist(data);
            } else if (which == 1) {
                writeToPickedFile(fragment, data, sdf, RegisterType.Replace);
            }
        }

        /**
         * Asks for a playlist file in the app's folder, offered as "playlist" + the date + ".index",
         * and registers the rows in it the given way.
         */
        static void writeToPickedFile(final EditPlaylistFragment fragment, final RecyclerItem[] data,
                SimpleDateFormat sdf, final RegisterType type) {
            // The default name joins "playlist", the twelve-digit stamp and ".index". The picker
            // opens in the app's base directory.
            String defaultFile = "playlist" + sdf.format(new Date()) + ".index";
            IndexFileSelectDialog fileDlg = IndexFileSelectDialog.newInstance(
                    Environments.getBaseDirectory(fragment.getActivity()).getAbsolutePath(), defaultFile);
            fileDlg.show(fragment.getFragmentManager(), "dialog");
            fileDlg.setCallback(new IndexFileSelectDialog.FolderSelectDialogCallback() {
                @Override
                public void onFileSelected(File f) {
                    // A plain RegisterPlaylistTask is used here, not SavePlaylistFileTask, so
                    // writing to a picked file leaves the editor open.
                    new RegisterPlaylistTask(fragment.getActivity(), fragment.itemSelector, null, f, type).execute(data);
                }
            });
        }
    }

    /**
     * Puts the chosen rows in place of the play order; the editor stays open.
     */
    static class ReplaceTask extends RegisterPlayOrderTask {
        final EditPlaylistFragment fragment;

        /**
         * Only stores the fragment and passes the rest to RegisterPlayOrderTask. It adds no
         * behavior of its own.
         */
        ReplaceTask(EditPlaylistFragment fragment, Context context, ItemSelector itemSelector, PlaylistParser parser, RegisterType registerType) {
            super(context, itemSelector, parser, registerType);
            this.fragment = fragment;
        }
    }

    /**
     * The add choices in their order: 0 appends the rows to the play order, 1 inserts them after the
     * current track, 2 appends them to a playlist file picked in the app's folder.
     */
    static class AddDialogListener implements DialogInterface.OnClickListener {
        final EditPlaylistFragment fragment;
        final RecyclerItem[] data;
        final SimpleDateFormat sdf;

        AddDialogListener(EditPlaylistFragment fragment, RecyclerItem[] data, SimpleDateFormat sdf) {
            this.fragment = fragment;
            this.data = data;
            this.sdf = sdf;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Both play-order choices run the same task and differ only in the register type: 0
            // maps to Add and 1 to Insert.
            if (which == 0 || which == 1) {
                new RegisterPlayOrderTask(fragment.getActivity(), fragment.itemSelector, null,
                        which == 0 ? RegisterType.Add : RegisterType.Insert).execute(data);
            } else if (which == 2) {
                // Shares the file picker with the save dialog but passes Add instead of Replace.
                SaveDialogListener.writeToPickedFile(fragment, data, sdf, RegisterType.Add);
            }
        }
    }
}
