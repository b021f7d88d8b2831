package jp.co.melvovo.android.localplayer.fragment.playlist;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.lucasr.twowayview.ItemClickSupport;

class PlaylistFragment$4 implements ItemClickSupport.OnOptionClickListener {
    final PlaylistFragment fragment;

    PlaylistFragment$4(PlaylistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onOptionClick(RecyclerView recyclerview, View view, int position, long l) {
        boolean flag = false;
        // The quick action appears only outside action mode. Returning false there leaves the
        // event unhandled.
        if (fragment.getActionMode() == null) {
            // The position is stored on the QuickAction so PlaylistFragment$6 can resolve the item
            // when an action is chosen.
            fragment.quickAction.setPosition(position);
            fragment.quickAction.show(view);
            flag = true;
        }
        return flag;
    }
}
