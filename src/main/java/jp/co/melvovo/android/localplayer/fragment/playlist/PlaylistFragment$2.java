package jp.co.melvovo.android.localplayer.fragment.playlist;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

import java.util.List;

import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.free.R;

class PlaylistFragment$2 implements AbsListView.MultiChoiceModeListener {
    final PlaylistFragment fragment;

    PlaylistFragment$2(PlaylistFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Every handled action ends the action mode, even when nothing is checked. The method always
     * returns false.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_tag_search: {
                // getSelectedTracks also inserts cache index rows for unindexed tracks before the
                // search.
                List<ITrack> list = fragment.getSelectedTracks();
                if (list != null)
                    fragment.searchCoverArt(list.toArray(new ITrack[0]));
                mode.finish();
                break;
            }
            case R.id.action_tag_edit: {
                String as[] = fragment.getSelectedTrackPaths();
                if (as != null)
                    fragment.editTags(as);
                mode.finish();
                break;
            }
            case R.id.action_add: {
                List<RecyclerItem> list = fragment.getCheckedItems();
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
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionmode) {
        // Runs whether the mode ends through mode.finish() or is dismissed by the user, so the
        // selection is always cleared.
        fragment.endSelection();
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode actionmode, int i, long l, boolean flag) {
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionmode, Menu menu) {
        fragment.getActivity().getMenuInflater().inflate(R.menu.playlist_selection_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionmode, Menu menu) {
        // The menu is not changed after creation.
        return false;
    }
}
