package jp.co.melvovo.android.localplayer.fragment.playlist;

import android.content.Intent;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

import jp.co.melvovo.android.localplayer.activity.tagedit.EditTagActivity;
import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.free.R;

/**
 * Drives the selection action mode and keeps the adapter's checked flags in step with the list's
 * checked state.
 */
class EditPlaylistFragment$MultiChoiceListener implements AbsListView.MultiChoiceModeListener {
    final EditPlaylistFragment fragment;

    EditPlaylistFragment$MultiChoiceListener(EditPlaylistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode,
                                          int position, long id, boolean checked) {
        position = position - 1;// 0はヘッダーなので
        // Read after the list has updated, so the title shows the new total.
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
        // Stored so that shouldPadHeader can close the mode.
        this.fragment.actionMode = mode;
        this.fragment.getActivity().getMenuInflater().inflate(R.menu.editplaylist_selection_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The menu inflated at creation never changes, so there is nothing to update.
        return false;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.action_tag_search:
                // Each action collects the checked items before uncheckAll clears the flags that
                // getCheckedItems and getCheckedTracks read.
                new EditPlaylistFragment$MultiChoiceListener$TagSearchTask(this, this.fragment.getActivity())
                        .execute(this.fragment.getCheckedTracks());
                this.fragment.adapter.uncheckAll();
                mode.finish();
                break;
            case R.id.action_tag_edit:
                ITrack[] items = this.fragment.getCheckedTracks();
                String[] trackpaths = new String[items.length];
                for (int i = 0; i < items.length; i++) {
                    trackpaths[i] = items[i].getUri();
                }
                intent = new Intent(this.fragment.getActivity(), EditTagActivity.class);
                // Tag editing receives track URIs under "key.target.uris"; the request code is 0.
                intent.putExtra("key.target.uris", trackpaths);
                this.fragment.startActivityForResult(intent, 0);
                this.fragment.adapter.uncheckAll();
                mode.finish();
                break;
            case R.id.action_add:
                RecyclerItem[] itemx = this.fragment.getCheckedItems();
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
                // Collected before the selection is cleared. Rows are removed only after the mode
                // has closed.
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
        // Clears the flags so the next selection does not reuse old checks.
        this.fragment.actionMode = null;
        this.fragment.adapter.uncheckAll();
    }
}
