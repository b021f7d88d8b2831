/*
 * Puts a list fragment into a multi-select action mode, tracks the checked rows through the
 * subclass's selection support, and passes those rows to dialogs and background tasks for play
 * order, playlist files, tags, ratings, cover art and cache deletion. startSelection opens the
 * action mode and checks the first rows, toggleItemChecked keeps the title count current, and
 * getCheckedItems maps checked positions back to adapter items. endSelection, handleBack and
 * onDragging each clear the choices and drop the action mode reference. Registration tasks call
 * onItemsRegistered once they finish, and the pager callbacks decide whether this page reacts to
 * back presses and drags.
 */
package jp.co.melvovo.android.localplayer.core.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.audiofx.Visualizer;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.melvovo.android.localplayer.activity.MainActivity;
import jp.co.melvovo.android.localplayer.activity.tagedit.EditTagActivity;
import jp.co.melvovo.android.localplayer.activity.tagedit.SearchCoverArt;
import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem.RecyclerItemType;
import jp.co.melvovo.android.localplayer.core.dialog.CacheDeleteDialog;
import jp.co.melvovo.android.localplayer.core.dialog.IndexFileSelectDialog;
import jp.co.melvovo.android.localplayer.core.dialog.IndexFileSelectDialog.FolderSelectDialogCallback;
import jp.co.melvovo.android.localplayer.core.dialog.RatingDialog;
import jp.co.melvovo.android.localplayer.fragment.cachelist.DeleteCacheTask;
import jp.co.melvovo.android.localplayer.fragment.localfile.PlaylistParser;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.ItemSelector;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.media.MediaSelectActionTask;
import jp.co.melvovo.android.localplayer.media.RegisterPlayOrderTask;
import jp.co.melvovo.android.localplayer.media.RegisterPlaylistTask;
import jp.co.melvovo.android.localplayer.media.RegisterType;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.LogUtil;

import org.lucasr.twowayview.ItemSelectionSupport;
import org.lucasr.twowayview.ItemSelectionSupport.ChoiceMode;

/**
 * Base for list fragments that let the user check several rows under an action mode. Subclasses
 * supply the selection support, adapter, multi-choice listener and item selector. Selection mode
 * counts as active exactly while actionMode is non-null.
 */
public abstract class ItemSelectionFragment extends BaseFragment implements MainActivity.SaveStateFragment, MainActivity.ViewPagerDragListener {
    private static final String TAG = ItemSelectionFragment.class.getSimpleName();
    /**
     * Set only by startSelection. It is reset to null by endSelection, toggleItemChecked,
     * handleBack and onDragging.
     */
    private ActionMode actionMode;

    /**
     * Holds the checked positions and the choice mode; every selection method here reads and
     * writes checks through it, using the same positions as the adapter.
     */
    public abstract ItemSelectionSupport getSelectionSupport();

    /**
     * Positions given to the selection support index directly into this adapter, so both must
     * describe the same rows.
     */
    public abstract BaseRecyclerViewAdapter<RecyclerItem> getAdapter();

    /** コンテキストメニューの処理 */
    public abstract AbsListView.MultiChoiceModeListener getMultiChoiceModeListener();

    /**
     * Passed unchanged to every media, play order and playlist task started here.
     */
    public abstract ItemSelector getItemSelector();

    /**
     * Returns null by default, and that null is handed to MediaSelectActionTask,
     * RegisterPlayOrderTask and RegisterPlaylistTask unless a subclass overrides this.
     */
    public PlaylistParser getPlaylistParser() {
        return null;
    }

    /**
     * Fallback for handleBack when no selection is active; returning false leaves the back press
     * unconsumed.
     */
    public boolean navigateBack() {
        return false;
    }

    /**
     * Called from each registration task's onPostExecute, after the task's own handling; the
     * default does nothing.
     */
    public void onItemsRegistered() {
    }

    /** The list shows the current track, so it is redrawn when the track changes. */
    @Override
    public void setTrack(Track tr) {
        super.setTrack(tr);
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onTrackCleared() {
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    public ActionMode getActionMode() {
        return actionMode;
    }

    /**
     * 複数選択項目解除
     */
    public void endSelection() {
        // Only drops the reference without calling finish on it, then clears every check and sets
        // the choice mode to NONE so rows stop being checkable.
        actionMode = null;
        getSelectionSupport().clearChoices();
        getSelectionSupport().setChoiceMode(ChoiceMode.NONE);
    }

    /**
     * For a media or file row the check state is not changed here; only the current count is read
     * into the title. Needs an active action mode, because actionMode and getActionMode() are used
     * without a null check.
     */
    public void toggleItemChecked(int position) {
        RecyclerItem item = getAdapter().getItem(position);
        if (item.getType() == RecyclerItemType.Index) {
            // An index row flips every media/file row that follows it
            for (int i = position + 1; i < getAdapter().getItemCount(); i++) {
                RecyclerItem ci = getAdapter().getItem(i);
                if (ci != null
                        && (ci.getType() == RecyclerItemType.MediaItem || ci.getType() == RecyclerItemType.FileItem)) {
                    boolean checked = getSelectionSupport().isItemChecked(i);
                    getSelectionSupport().setItemChecked(i, !checked);
                } else {
                    // A null item or any other row type ends the group, so only the run directly
                    // under this index is affected.
                    break;
                }
            }
            int cnt = getSelectionSupport().getCheckedItemCount();
            // Below two checks the selection is closed: turning off a group that held the only
            // checks leaves 0 and finishes the mode, and so does leaving a single check.
            if (cnt < 2) {
                getSelectionSupport().clearChoices();
                actionMode.finish();
                actionMode = null;
            } else {
                getActionMode().setTitle(
                        getResources().getQuantityString(R.plurals.msg_selected_item, cnt, cnt));
            }
        } else if (item.getType() == RecyclerItemType.MediaItem
                || item.getType() == RecyclerItemType.FileItem) {
            boolean checked = getSelectionSupport().isItemChecked(position);
            Log.d(TAG, "setItemChecked:" + checked);
            // The plurals resource picks its wording from cnt, and cnt is also the format
            // argument, so the title reads the number of checked rows.
            int cnt = getSelectionSupport().getCheckedItemCount();
            getActionMode().setTitle(
                    getResources().getQuantityString(R.plurals.msg_selected_item, cnt, cnt));
        }
    }

    /** A position of -1 selects every media/file row. */
    public void startSelection(int itemId) {
        // A call while selection is already active does nothing, so the existing checks are kept.
        if (actionMode == null) {
            // The subclass's multi-choice listener drives the action mode's menu and actions.
            actionMode = startActionMode(getMultiChoiceModeListener());
            getSelectionSupport().setChoiceMode(ChoiceMode.MULTIPLE);
            if (itemId != -1) {
                // Starting on an index row checks its group instead of the row: index at 0, media
                // at 1 to 3, index at 4 checks 1, 2 and 3.
                if (getAdapter().getItem(itemId).getType() == RecyclerItemType.Index) {
                    for (int i = itemId + 1; i < getAdapter().getItemCount(); i++) {
                        RecyclerItem ci = getAdapter().getItem(i);
                        if (ci != null
                                && (ci.getType() == RecyclerItemType.MediaItem || ci.getType() == RecyclerItemType.FileItem)) {
                            getSelectionSupport().setItemChecked(i, true);
                        } else {
                            break;
                        }
                    }
                } else {
                    getSelectionSupport().setItemChecked(itemId, true);
                }
            } else {
                // Unlike the index case there is no break here: non-media rows are skipped and the
                // scan runs over the whole list.
                for (int i = 0; i < getAdapter().getItemCount(); i++) {
                    RecyclerItem ci = getAdapter().getItem(i);
                    if (ci != null
                            && (ci.getType() == RecyclerItemType.MediaItem || ci.getType() == RecyclerItemType.FileItem)) {
                        getSelectionSupport().setItemChecked(i, true);
                    }
                }
            }
            int cnt1 = getSelectionSupport().getCheckedItemCount();
            actionMode.setTitle(getResources().getQuantityString(R.plurals.msg_selected_item,
                    cnt1, cnt1));
        }
    }

    @Override
    public boolean handleBack() {
        // While selection is active, back only closes it and reports the press as consumed.
        if (actionMode != null) {
            getSelectionSupport().clearChoices();
            actionMode.finish();
            actionMode = null;
            return true;
        }
        return navigateBack();
    }

    /** チェックされたデータを取得する */
    public List<RecyclerItem> getCheckedItems() {
        // Entries can hold false for rows that were unchecked, so each value is tested; keys come
        // in ascending position order, so the list follows the display order.
        SparseBooleanArray checkeds = getSelectionSupport().getCheckedItemPositions();
        List<RecyclerItem> items = new ArrayList<RecyclerItem>();
        if (checkeds != null && checkeds.size() > 0) {
            int size = checkeds.size();
            for (int i = 0; i < size; i++) {
                if (checkeds.valueAt(i)) {
                    items.add(getAdapter().getItem(checkeds.keyAt(i)));
                }
            }
        }
        // An empty list, not null, is returned when nothing is checked.
        return items;
    }

    public void showRatingDialog(List<RecyclerItem> items) {
        RatingDialog dlg = new RatingDialog(getActivity(), items);
        dlg.show();
    }

    public void searchCoverArt(ITrack[] items) {
        new SearchCoverArt(getActivity()) {
            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                // A result of 0 is shown as a search error toast; any other value shows nothing
                // here.
                if (result == 0) {
                    Toast.makeText(getActivity(), R.string.msg_searching_error,
                            Toast.LENGTH_SHORT).show();
                }
            };
        }.execute(items);
    }

    /** ファイルタグ編集 */
    public void editTags(String[] uris) {
        Intent intent = new Intent(getActivity(), EditTagActivity.class);
        intent.putExtra("key.target.uris", uris);
        startActivity(intent);
    }

    public void executeMediaSelectAction(final RecyclerItem[] items) {
        MediaSelectActionTask task = new MediaSelectActionTask(getActivity(), getItemSelector(),
                getPlaylistParser());
        task.execute(items);
    }

    public void showCacheDeleteDialog(final RecyclerItem[] items) {
        CacheDeleteDialog dlg = new CacheDeleteDialog();
        // Cache deletion starts only on OK, and the dialog's index checkbox decides the flag
        // passed to DeleteCacheTask; cancel does nothing.
        dlg.setListener(new CacheDeleteDialog.CacheDeleteDialogListener() {
            @Override
            public void onOK(CacheDeleteDialog dialog) {
                new DeleteCacheTask(getActivity(), dialog.isDeleteIndexChecked()).execute(items);
            }

            @Override
            public void onCancel(CacheDeleteDialog dialog) {
            }
        });
        dlg.show(getActivity().getSupportFragmentManager(), "DeleteCacheIndex");
    }

    @Override
    public void onWaveformCapture(Visualizer visualizer, byte[] waveform, int samplingrate) {
    }

    @Override
    public void onDragging() {
        LogUtil.d(TAG, "onDragging #" + pageNumber);
        // Only a page that is not currently visible drops its selection while the pager is
        // dragged; the visible page keeps its checks.
        if (!isPageVisible() && actionMode != null) {
            getSelectionSupport().clearChoices();
            actionMode.finish();
            actionMode = null;
        }
    }

    @Override
    public void onSettling(int postion) {
        LogUtil.d(TAG, "onSettling");
        // Hides the controls only when the pager settles on this fragment's own position.
        if (postion == pagePosition) {
            setControlsVisible(false);
        }
    }

    @Override
    public void onPageIdle() {
        LogUtil.d(TAG, "onPageIdle #" + pageNumber);
    }

    @Override
    public boolean onBackPressed() {
        // Pages that are not visible return false so the back press reaches whichever page is
        // shown.
        if (isPageVisible()) {
            return handleBack();
        }
        return false;
    }

    public void replacePlayOrder(final RecyclerItem[] items) {
        // Replaces the play order with the given items, then runs the same onItemsRegistered hook
        // as the add and insert options.
        new RegisterPlayOrderTask(getActivity(), getItemSelector(), getPlaylistParser(),
                RegisterType.Replace) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                onItemsRegistered();
            }
        }.execute(items);
    }

    public void showRegisterOptions(final RecyclerItem[] items) {
        // Locale.US keeps the twelve digits of year, month, day, hour and minute in ASCII, so the
        // default name is "playlist", twelve digits, then ".index".
        final SimpleDateFormat dtFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
        // The order of these labels matters: onClick treats which 0 as add, 1 as insert and 2 as
        // writing to a playlist file.
        CharSequence[] messages = { getString(R.string.label_add_to_playorder),
                getString(R.string.label_insert_to_playorder),
                getString(R.string.label_add_to_file) };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(messages, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0 || which == 1) {
                    new RegisterPlayOrderTask(getActivity(), getItemSelector(), getPlaylistParser(),
                            (which == 0 ? RegisterType.Add : RegisterType.Insert)) {
                        @Override
                        protected void onPostExecute(String result) {
                            super.onPostExecute(result);
                            onItemsRegistered();
                        }
                    }.execute(items);
                } else if (which == 2) {
                    String defaultFile = "playlist" + dtFormat.format(new Date()) + ".index";
                    // The file chooser opens at the app's base directory with the time-stamped
                    // name filled in.
                    File topDir = Environments.getBaseDirectory(getActivity());
                    final IndexFileSelectDialog fileDlg = IndexFileSelectDialog.newInstance(topDir
                            .getAbsolutePath(), defaultFile);
                    fileDlg.show(getFragmentManager(), "dialog");
                    fileDlg.setCallback(new FolderSelectDialogCallback() {
                        @Override
                        public void onFileSelected(File f) {
                            // The chosen file receives the items with RegisterType.Add, then
                            // onItemsRegistered runs after the task finishes.
                            new RegisterPlaylistTask(getActivity(), getItemSelector(),
                                    getPlaylistParser(), f, RegisterType.Add) {
                                @Override
                                protected void onPostExecute(String result) {
                                    super.onPostExecute(result);
                                    onItemsRegistered();
                                }
                            }.execute(items);
                        }
                    });
                }
            }
        });
        builder.create().show();
    }

    /**
     * Receives the trimmed, non-empty text entered in showEditTextDialog.
     */
    public interface CallbackEditDialog {
        public void onPositive(String name);
    }

    public void showEditTextDialog(String title, String text, final CallbackEditDialog callback) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        // A null title or null starting text leaves that part of the dialog empty.
        if (title != null) {
            alert.setTitle(title);
        }
        final EditText editText = new EditText(getActivity());
        if (text != null) {
            editText.setText(text);
        }
        alert.setView(editText);
        alert.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Surrounding spaces are trimmed; blank input closes the dialog without calling
                // the callback.
                String name = editText.getText().toString().trim();
                if (name != null && name.length() > 0) {
                    callback.onPositive(name);
                }
            }
        });
        // A null listener means cancel just dismisses the dialog.
        alert.setNegativeButton(R.string.label_cancel, null);
        alert.create().show();
    }
}
