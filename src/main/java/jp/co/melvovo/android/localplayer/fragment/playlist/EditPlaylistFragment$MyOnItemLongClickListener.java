package jp.co.melvovo.android.localplayer.fragment.playlist;

import android.view.View;
import android.widget.AdapterView;

/**
 * A long press is left to the list, which opens the selection mode on it.
 */
class EditPlaylistFragment$MyOnItemLongClickListener implements AdapterView.OnItemLongClickListener {
    final EditPlaylistFragment fragment;

    EditPlaylistFragment$MyOnItemLongClickListener(EditPlaylistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }
}
