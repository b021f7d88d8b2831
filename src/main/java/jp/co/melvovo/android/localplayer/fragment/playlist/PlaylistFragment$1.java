package jp.co.melvovo.android.localplayer.fragment.playlist;

import java.util.List;

import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.media.ItemSelector;

/**
 * Expands a playlist or a playlist file into its tracks, as the loader lists them.
 */
class PlaylistFragment$1 implements ItemSelector {
    final PlaylistFragment fragment;

    PlaylistFragment$1(PlaylistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public List<RecyclerItem> selectItems(RecyclerItem item) {
        return new PlaylistLoader(fragment, item).loadInBackground().items;
    }
}
