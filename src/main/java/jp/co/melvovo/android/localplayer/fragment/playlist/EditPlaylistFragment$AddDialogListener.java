package jp.co.melvovo.android.localplayer.fragment.playlist;

import android.content.DialogInterface;

import java.text.SimpleDateFormat;

import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.media.RegisterPlayOrderTask;
import jp.co.melvovo.android.localplayer.media.RegisterType;

/**
 * The add choices in their order: 0 appends the rows to the play order, 1 inserts them after the
 * current track, 2 appends them to a playlist file picked in the app's folder.
 */
class EditPlaylistFragment$AddDialogListener implements DialogInterface.OnClickListener {
    final EditPlaylistFragment fragment;
    final RecyclerItem[] data;
    final SimpleDateFormat sdf;

    EditPlaylistFragment$AddDialogListener(EditPlaylistFragment fragment, RecyclerItem[] data, SimpleDateFormat sdf) {
        this.fragment = fragment;
        this.data = data;
        this.sdf = sdf;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0 || which == 1) {
            new RegisterPlayOrderTask(fragment.getActivity(), fragment.itemSelector, null,
                    which == 0 ? RegisterType.Add : RegisterType.Insert).execute(data);
        } else if (which == 2) {
            EditPlaylistFragment$SaveDialogListener.writeToPickedFile(fragment, data, sdf, RegisterType.Add);
        }
    }
}
