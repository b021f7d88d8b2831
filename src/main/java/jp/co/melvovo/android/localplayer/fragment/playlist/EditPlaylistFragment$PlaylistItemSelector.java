package jp.co.melvovo.android.localplayer.fragment.playlist;

import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.media.ItemSelector;

/**
 * The editor's rows are tracks already, so a row stands for itself.
 */
class EditPlaylistFragment$PlaylistItemSelector implements ItemSelector {
    final EditPlaylistFragment fragment;

    EditPlaylistFragment$PlaylistItemSelector(EditPlaylistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public List<RecyclerItem> selectItems(RecyclerItem item) {
        List<RecyclerItem> items = new ArrayList<RecyclerItem>();
        items.add(item);
        return items;
    }
}
