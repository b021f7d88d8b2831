package jp.co.melvovo.android.localplayer.fragment.playlist;

import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;

import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.PlaylistViewItem;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.fragment.ItemSelectionFragment;
import jp.co.melvovo.android.localplayer.db.provider.PlaylistContentProvider;
import jp.co.melvovo.android.localplayer.free.R;

class PlaylistFragment$6$1 implements ItemSelectionFragment.CallbackEditDialog {
    final PlaylistFragment$6 outer;
    final RecyclerItem item;

    PlaylistFragment$6$1(PlaylistFragment$6 outer, RecyclerItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onPositive(String name) {
        // The rename target depends on the source. A MediaStore playlist updates NAME, an app
        // playlist updates f_title in PlaylistContentProvider, and a file is renamed on disk.
        if (item.getData() instanceof PlaylistViewItem) {
            PlaylistViewItem pitem = (PlaylistViewItem) item.getData();
            if (pitem.isAudioStore()) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Audio.PlaylistsColumns.NAME, name);
                outer.fragment.getActivity().getContentResolver().update(ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, pitem.getId()), cv, null, null);
                // The in-memory name is updated so the list shows the new name without reloading.
                pitem.setName(name);
                outer.fragment.adapter.notifyDataSetChanged();
                Toast.makeText(outer.fragment.getActivity(), R.string.msg_renamed_name, Toast.LENGTH_SHORT).show();
            } else {
                ContentValues cv = new ContentValues();
                cv.put("f_title", name);
                outer.fragment.getActivity().getContentResolver().update(ContentUris.withAppendedId(PlaylistContentProvider.playlistUri, pitem.getId()), cv, null, null);
                pitem.setName(name);
                outer.fragment.adapter.notifyDataSetChanged();
                Toast.makeText(outer.fragment.getActivity(), R.string.msg_renamed_name, Toast.LENGTH_SHORT).show();
            }
        } else if (item.getData() instanceof FileViewItem) {
            FileViewItem fitem = (FileViewItem) item.getData();
            File file = (File) fitem.getData();
            // The entered name always gets the ".index" extension in the same directory, e.g.
            // "rock" becomes "rock.index".
            File newFile = new File(file.getParentFile(), name + ".index");
            // Directories, names another file already has, and files the rename fails for are not
            // renamed, and no message is shown for them.
            if (!file.isDirectory() && !newFile.exists() && file.renameTo(newFile)) {
                fitem.setName(newFile.getName());
                fitem.setData(newFile);
                outer.fragment.adapter.notifyDataSetChanged();
                Toast.makeText(outer.fragment.getActivity(), R.string.msg_renamed_name, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
