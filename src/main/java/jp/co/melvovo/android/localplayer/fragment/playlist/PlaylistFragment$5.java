package jp.co.melvovo.android.localplayer.fragment.playlist;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.lucasr.twowayview.ItemClickSupport;

class PlaylistFragment$5 implements ItemClickSupport.OnItemLongClickListener {
    final PlaylistFragment fragment;

    PlaylistFragment$5(PlaylistFragment fragment) {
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
