package jp.co.melvovo.android.localplayer.fragment.playlist;

import android.content.Context;

import jp.co.melvovo.android.localplayer.fragment.localfile.PlaylistParser;
import jp.co.melvovo.android.localplayer.media.ItemSelector;
import jp.co.melvovo.android.localplayer.media.RegisterPlayOrderTask;
import jp.co.melvovo.android.localplayer.media.RegisterType;

/**
 * Puts the chosen rows in place of the play order; the editor stays open.
 */
class EditPlaylistFragment$ReplaceTask extends RegisterPlayOrderTask {
    final EditPlaylistFragment fragment;

    EditPlaylistFragment$ReplaceTask(EditPlaylistFragment fragment, Context context, ItemSelector itemSelector, PlaylistParser parser, RegisterType registerType) {
        super(context, itemSelector, parser, registerType);
        this.fragment = fragment;
    }
}
