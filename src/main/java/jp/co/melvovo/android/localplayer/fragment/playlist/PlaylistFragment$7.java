package jp.co.melvovo.android.localplayer.fragment.playlist;

import android.content.Context;

import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;

/**
 * Deletes the given playlists and lists the rest once the deletion is done.
 */
class PlaylistFragment$7 extends DeletePlaylistTask {
    final PlaylistFragment fragment;

    PlaylistFragment$7(PlaylistFragment fragment, Context context, RecyclerItem item) {
        super(context, item);
        this.fragment = fragment;
    }

    @Override
    protected void showResult(String errorString) {
        super.showResult(errorString);
        fragment.reloadIfStale();
    }
}
