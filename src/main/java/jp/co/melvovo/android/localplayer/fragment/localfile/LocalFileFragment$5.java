package jp.co.melvovo.android.localplayer.fragment.localfile;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.lucasr.twowayview.ItemClickSupport;

class LocalFileFragment$5 implements ItemClickSupport.OnItemLongClickListener {
    final LocalFileFragment fragment;

    LocalFileFragment$5(LocalFileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onItemLongClick(RecyclerView parent, View child, int position, long id) {
        // A long press starts selection at that position only when no action mode is open.
        // Otherwise it returns false and does not consume the event.
        if (fragment.getActionMode() == null) {
            fragment.startSelection(position);
            return true;
        }
        return false;
    }
}
