package jp.co.melvovo.android.localplayer.fragment.playlist;

import android.content.Context;

import jp.co.melvovo.android.localplayer.fragment.localfile.PlaylistParser;
import jp.co.melvovo.android.localplayer.media.ItemSelector;
import jp.co.melvovo.android.localplayer.media.RegisterPlayOrderTask;
import jp.co.melvovo.android.localplayer.media.RegisterType;

/**
 * Replaces the play order and closes the editing screen only after the task has finished.
 */
class EditPlaylistFragment$SavePlayOrderTask extends RegisterPlayOrderTask {
    final EditPlaylistFragment fragment;

    EditPlaylistFragment$SavePlayOrderTask(EditPlaylistFragment editPlaylistFragment, Context context, ItemSelector itemSelector, PlaylistParser parser, RegisterType registerType) {
        super(context, itemSelector, parser, registerType);
        this.fragment = editPlaylistFragment;
    }

    @Override
    protected void onPostExecute(String filename) {
        super.onPostExecute(filename);
        // Closing here, not when the task starts, keeps the fragment alive while the save runs.
        this.fragment.finishActivity();
    }
}
