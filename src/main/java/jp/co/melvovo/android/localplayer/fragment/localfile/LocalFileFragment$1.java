package jp.co.melvovo.android.localplayer.fragment.localfile;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

import java.util.List;

import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.free.R;

/**
 * Contextual menu for multi-selection. Each handled action works on the checked items and then
 * finishes the mode.
 */
class LocalFileFragment$1 implements AbsListView.MultiChoiceModeListener {
    final LocalFileFragment fragment;

    LocalFileFragment$1(LocalFileFragment fragment) {
        this.fragment = fragment;
    }

    public void onItemCheckedStateChanged(android.view.ActionMode mode, int position, long id, boolean checked) {
    }

    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        fragment.getActivity().getMenuInflater().inflate(R.menu.localfile_selection_menu, menu);//選択メニュー追加
        return true;
    }

    public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
        // Returns false: the menu is not changed after creation.
        return false;
    }

    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_tag_search: {
                List<ITrack> tracks = fragment.getTracks();
                if (tracks != null) {
                    fragment.searchCoverArt(tracks.toArray(new ITrack[0]));
                }
                // The mode is finished after each handled action, even when nothing was produced.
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
                // With no checked items the dialog is skipped but the mode still ends.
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
        // Returns false even for handled actions.
        return false;
    }

    public void onDestroyActionMode(ActionMode mode) {
        // However the mode ends, the fragment's selection is ended with it.
        fragment.endSelection();
    }
}
