package jp.co.melvovo.android.localplayer.fragment.playlist;

import android.content.DialogInterface;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.dialog.IndexFileSelectDialog;
import jp.co.melvovo.android.localplayer.media.RegisterPlaylistTask;
import jp.co.melvovo.android.localplayer.media.RegisterType;
import jp.co.melvovo.android.localplayer.util.Environments;

/**
 * The save choices in their order: 0 makes the rows the play order, 1 writes them to a playlist
 * file, offered as "playlist" + the date + ".index" in the app's folder.
 */
class EditPlaylistFragment$SaveDialogListener implements DialogInterface.OnClickListener {
    final EditPlaylistFragment fragment;
    final RecyclerItem[] data;
    final SimpleDateFormat sdf;

    EditPlaylistFragment$SaveDialogListener(EditPlaylistFragment fragment, RecyclerItem[] data, SimpleDateFormat sdf) {
        this.fragment = fragment;
        this.data = data;
        this.sdf = sdf;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            fragment.replacePlaylist(data);
        } else if (which == 1) {
            writeToPickedFile(fragment, data, sdf, RegisterType.Replace);
        }
    }

    /**
     * Asks for a playlist file in the app's folder, offered as "playlist" + the date + ".index",
     * and registers the rows in it the given way.
     */
    static void writeToPickedFile(final EditPlaylistFragment fragment, final RecyclerItem[] data,
            SimpleDateFormat sdf, final RegisterType type) {
        String defaultFile = "playlist" + sdf.format(new Date()) + ".index";
        IndexFileSelectDialog fileDlg = IndexFileSelectDialog.newInstance(
                Environments.getBaseDirectory(fragment.getActivity()).getAbsolutePath(), defaultFile);
        fileDlg.show(fragment.getFragmentManager(), "dialog");
        fileDlg.setCallback(new IndexFileSelectDialog.FolderSelectDialogCallback() {
            @Override
            public void onFileSelected(File f) {
                new RegisterPlaylistTask(fragment.getActivity(), fragment.itemSelector, null, f, type).execute(data);
            }
        });
    }
}
