package jp.co.melvovo.android.localplayer.fragment.playlist;

import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.OnItemMovedListener;

import jp.co.melvovo.android.localplayer.util.LogUtil;

/**
 * The adapter has already swapped the rows when a drag moves one; the new order is saved on submit.
 */
class EditPlaylistFragment$MyOnItemMovedListener implements OnItemMovedListener {
    final EditPlaylistFragment fragment;

    EditPlaylistFragment$MyOnItemMovedListener(EditPlaylistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemMoved(int from, int to) {
        LogUtil.debug(EditPlaylistFragment.TAG, "onItemMoved " + from + " -> " + to);
    }
}
