package jp.co.melvovo.android.localplayer.fragment.localfile;

import java.io.File;

import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.FolderItem;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.free.R;

/**
 * Stores history entries as absolute paths and rebuilds them from the file system.
 */
class LocalFileFragment$2 implements Setting.ObjectTransfer {
    final LocalFileFragment fragment;

    LocalFileFragment$2(LocalFileFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Entries other than folders and playlist files give a null path.
     */
    @Override
    public String toData(RecyclerItem.IRecyclerItem item) {
        String path;
        if (item instanceof FolderItem) {
            path = ((File) (((FolderItem) item).getData())).getAbsolutePath();
        } else if (item instanceof FileViewItem) {
            path = ((File) (((FileViewItem) item).getData())).getAbsolutePath();
        } else {
            path = null;
        }
        return path;
    }

    @Override
    public RecyclerItem fromData(String data) {
        RecyclerItem item = null;
        File dir = new File(data);
        // The kind is decided at load time. An existing directory becomes a folder; anything else,
        // including a path that no longer exists, becomes a playlist file entry.
        if (dir.isDirectory()) {
            FolderItem iitem = new FolderItem(dir.getName(), dir,
                    R.drawable.ic_action_folder);
            item = new RecyclerItem(iitem);
        } else {
            FileViewItem iitem = new FileViewItem(dir.getName(), dir,
                    R.drawable.ic_action_playlist);
            item = new RecyclerItem(iitem);
        }
        return item;
    }
}
