package jp.co.melvovo.android.localplayer.fragment.playlist;

import android.content.Context;

import java.io.File;

import jp.co.melvovo.android.localplayer.fragment.localfile.PlaylistParser;
import jp.co.melvovo.android.localplayer.media.ItemSelector;
import jp.co.melvovo.android.localplayer.media.RegisterPlaylistTask;
import jp.co.melvovo.android.localplayer.media.RegisterType;

/**
 * Writes the list to a playlist file and closes the editing screen once the write has finished.
 */
class EditPlaylistFragment$SavePlaylistFileTask extends RegisterPlaylistTask {
    final EditPlaylistFragment fragment;

    EditPlaylistFragment$SavePlaylistFileTask(EditPlaylistFragment editPlaylistFragment, Context context, ItemSelector itemSelector, PlaylistParser parser, File file, RegisterType registerType) {
        super(context, itemSelector, parser, file, registerType);
        fragment = editPlaylistFragment;
    }

    @Override
    protected void onPostExecute(String filename) {
        super.onPostExecute(filename);
        // Runs after the superclass result handling, so the screen stays open until the save
        // completes.
        this.fragment.finishActivity();
    }
}
