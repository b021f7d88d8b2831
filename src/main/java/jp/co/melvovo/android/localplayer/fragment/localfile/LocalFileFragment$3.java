package jp.co.melvovo.android.localplayer.fragment.localfile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.core.bean.FolderItem;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.ItemSelector;
import jp.co.melvovo.android.localplayer.media.MediaFile;
import jp.co.melvovo.android.localplayer.util.MediaUtils;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

/**
 * Lists the children of a folder entry. Any other entry yields an empty list.
 */
class LocalFileFragment$3 implements ItemSelector {
    final LocalFileFragment fragment;

    LocalFileFragment$3(LocalFileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public List<RecyclerItem> selectItems(RecyclerItem item) {
        List<RecyclerItem> items = new ArrayList<RecyclerItem>();
        if (item.getData() instanceof FolderItem) {
            File[] files = ((File) ((FolderItem) item.getData()).getData()).listFiles();
            // listFiles returns null when the path is not a readable directory or an I/O error
            // occurs; that case yields an empty list.
            if (files != null) {
                for (int j = 0; j < files.length; j++) {
                    // Unreadable and hidden files are left out.
                    if (files[j].canRead() && !files[j].isHidden()
                            && files[j].isAbsolute()) {
                        if (files[j].isDirectory()) {
                            FolderItem iitem = new FolderItem(
                                    files[j].getName(), files[j],
                                    R.drawable.ic_action_folder);
                            items.add(new RecyclerItem(iitem));
                        } else if (files[j].isFile()) {
                            MediaFile.MediaFileType type = MediaFile.getFileType(files[j].getName());
                            // Only files whose name gives an audio file type are kept. Other files
                            // and unknown types are skipped.
                            if (type != null && MediaFile.isAudioFileType(type.fileType)) {
                                MediaMetaInfo info = MediaUtils.getMediaMetaInfo(fragment.getActivity(), files[j]);
                                if (info != null) {
                                    // A file is dropped when no metadata is created or its title
                                    // is unknown.
                                    if (!MiscUtils.isUnknown(info.getTitle())) {
                                        items.add(new RecyclerItem(info));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return items;
    }
}
