/*
 * Builds, off the main thread, the list shown for one level of a local file browser, either a
 * directory's contents or the tracks of a playlist file. loadItems picks the branch from
 * currentItem: a null item or a FolderItem lists a directory, and anything else is parsed as a
 * playlist. Entries collect in result.items first. The navigation step then puts header rows into
 * result.displayItems and appends the entries after them, so the entry step must run first. A
 * trailing spacer row ends any non-empty list.
 */
package jp.co.melvovo.android.localplayer.fragment.localfile;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.AsyncTaskLoader;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.FolderItem;
import jp.co.melvovo.android.localplayer.core.bean.HeaderInfo;
import jp.co.melvovo.android.localplayer.core.bean.IndexInfo;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.core.bean.SpaceItem;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.MediaFile;
import jp.co.melvovo.android.localplayer.util.FileUtil;
import jp.co.melvovo.android.localplayer.util.MediaUtils;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

public class LocalFileLoader extends AsyncTaskLoader {
    private static final String TAG = LocalFileLoader.class.getSimpleName();
    /**
     * Path of the external storage root. Used to detect when the browsed folder is that root and
     * to build the shortcut folder row.
     */
    private final File storageRoot = Environment.getExternalStorageDirectory();
    private RecyclerItem currentItem;
    private DateFormat dateFormat;
    private Setting setting;
    /**
     * Extensions that mark a file as a playlist. isPlaylistFile matches the whole extension
     * against these exact strings.
     */
    private List<String> playlistExtensions = new ArrayList<String>();

    public LocalFileLoader(Context context, RecyclerItem currentItem) {
        super(context);
        this.currentItem = currentItem;
        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        setting = new Setting(context);
        playlistExtensions.add("m3u");
        playlistExtensions.add("m3u8");
        playlistExtensions.add("index");
    }

    /**
     * Shared factory, also used by addPlaylistEntries. Its filter never excludes an entry, and
     * find looks each entry up through MediaUtils.queryData. A null entry path yields null.
     */
    public static PlaylistParser createPlaylistParser(final Context context) {
        PlaylistParser parser = new PlaylistParser(context, new PlaylistParser.AbstractFilter() {
            MediaUtils mediautils = new MediaUtils(context);
            @Override
            public boolean isFilter(PListItem.TYPE type, String path) {
                return false;
            }

            @Override
            public MediaMetaInfo find(PListItem.TYPE type, String data) {
                if(data != null) {
                    String f;
                    // Absolute entries are queried by full path only. Relative entries also pass
                    // their bare file name, e.g. "music/a.mp3" gives "a.mp3".
                    if (type == PListItem.TYPE.ABSOLUTE) {
                        f = null;
                    } else {
                        f = new File(data).getName();
                    }
                    return mediautils.queryData(data, f);
                } else {
                    return null;
                }
            }
        });
        return parser;
    }

    @Override
    public Object loadInBackground() {
        return loadItems();
    }

    /**
     * A null currentItem means the top level. A FolderItem means a directory. Any other item is
     * cast to FileViewItem and read as a playlist.
     */
    public SearchResult loadItems() {
        SearchResult result = new SearchResult();

        if(currentItem == null) {
            addFileEntries(result);
            addNavigationEntries(result);
        } else if(currentItem.getData() instanceof FolderItem) {
            addFileEntries(result);
            addNavigationEntries(result);
        } else {
            addPlaylistEntries(result);
            addPlaylistNavigation(result);
        }

        // The spacer is added only when at least one row exists, so an empty directory yields an
        // empty displayItems.
        if (result.displayItems.size() > 0) {
            result.displayItems.add(new RecyclerItem(new SpaceItem()));
        }

        return result;
    }

    /**
     * Directories become FolderItems, audio files become their metadata, and playlist-extension
     * files become FileViewItems. Every other file is dropped. Entries stay unsorted here because
     * addNavigationEntries sorts them.
     */
    private void addFileEntries(SearchResult result) {
        // The top level lists the filesystem root "/", not storageRoot.
        File parent = currentItem == null ? new File("/") : (File) ((FolderItem) currentItem.getData()).getData();
        File[] entries = parent.listFiles();

        // listFiles returns null when the path cannot be listed, and then no entries are added.
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                if (entries[i].isDirectory()) {
                    FolderItem folderItem = new FolderItem(entries[i].getName(), entries[i], R.drawable.ic_action_folder);
                    result.items.add(new RecyclerItem(folderItem));
                } else {
                    String fname = entries[i].getName();
                    MediaFile.MediaFileType type = MediaFile.getFileType(fname);
                    if(type != null && MediaFile.isAudioFileType(type.fileType)) {
                        //音楽ファイル
                        MediaMetaInfo cache = MediaUtils.getMediaMetaInfo(getContext(), entries[i]);

                        // Audio files whose metadata lookup returns null are omitted rather than
                        // shown empty.
                        if (cache != null) {
                            result.items.add(new RecyclerItem(cache));
                        }
                    } else if(isPlaylistFile(fname)) {
                        FileViewItem fileItem = new FileViewItem(entries[i].getName(), entries[i], R.drawable.ic_action_playlist);
                        result.items.add(new RecyclerItem(fileItem));
                    }
                }
            }
        }
    }

    /**
     * For a subfolder it emits a back header and a title row. At the top level it emits only a
     * shortcut to storageRoot. In both cases it sorts the collected entries and appends them after
     * those rows.
     */
    private void addNavigationEntries(SearchResult result) {
        if (currentItem != null) {
            HeaderInfo headerInfo = new HeaderInfo(getContext().getString(R.string.label_back));
            RecyclerItem headerItem = new RecyclerItem(headerInfo);
            result.displayItems.add(headerItem);
            String title = currentItem.getTitle();
            // Here currentItem must hold a FolderItem, which the callers in loadItems guarantee.
            // When the folder is the storage root, the title becomes the root path plus the
            // storage label.
            if (((FolderItem)currentItem.getData()).getData().equals(storageRoot)) {
                title = storageRoot + getContext().getString(R.string.file_dialog_item_sdcard);
            }
            IndexInfo indexInfo = new IndexInfo(title);
            RecyclerItem indexItem = new RecyclerItem(indexInfo);
            result.displayItems.add(indexItem);
        } else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            FolderItem folderItem = new FolderItem(storageRoot + getContext().getString(R.string.file_dialog_item_sdcard),
                    storageRoot, R.drawable.ic_action_home);
            result.displayItems.add(new RecyclerItem(folderItem));
        }

        // A sort type of 0 sorts by date, newest first; any other value sorts titles ascending,
        // ignoring case.
        final int orderby = setting.getSortType();

        // sort files
        Collections.sort(result.items, new Comparator<RecyclerItem>() {
            @Override
            public int compare(RecyclerItem o1, RecyclerItem o2) {
                // Folders always come before files in either order.
                if (o1.getData() instanceof FolderItem && !(o2.getData() instanceof FolderItem)) {
                    return -1;
                }
                if (!(o1.getData() instanceof FolderItem) && o2.getData() instanceof FolderItem) {
                    return 1;
                }
                if (orderby == 0) {
                    return MiscUtils.compare(resolveFile(o2).lastModified(), resolveFile(o1).lastModified());
                }
                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
            }
        });

        // Entries go after the header rows, so the headers stay first in the display order.
        result.displayItems.addAll(result.items);
    }

    /**
     * Tracks keep the order in which the parser returns them and are not sorted. The parse happens
     * before any item is added, so an IOException leaves items empty.
     */
    private void addPlaylistEntries(SearchResult result) {
        PlaylistParser parser = createPlaylistParser(getContext());
        try {
            List<MediaMetaInfo> list = parser.parse((FileViewItem) currentItem.getData());
            for(int i = 0 ; i < list.size() ; i++) {
                MediaMetaInfo item = list.get(i);
                MediaFile.MediaFileType type = MediaFile.getFileType(item.getFileName());
                result.items.add(new RecyclerItem(item));
            }
        } catch(IOException e) {
            // The error text is stored, and the back and title rows are still added by
            // addPlaylistNavigation.
            result.error = e.toString();
        }
    }

    /**
     * Adds the back header and the playlist title, then the tracks in parse order.
     */
    private void addPlaylistNavigation(SearchResult result) {
        if (currentItem != null) {
            HeaderInfo headerInfo = new HeaderInfo(getContext().getString(R.string.label_back));
            RecyclerItem headerItem = new RecyclerItem(headerInfo);
            result.displayItems.add(headerItem);
            IndexInfo indexInfo = new IndexInfo(currentItem.getTitle());
            RecyclerItem indexItem = new RecyclerItem(indexInfo);
            result.displayItems.add(indexItem);
        }
        result.displayItems.addAll(result.items);
    }

    /**
     * Maps a row to the File whose lastModified drives the date sort. Folders and plain files hold
     * a File, while media rows build one from their stored path.
     */
    private File resolveFile(RecyclerItem item) {
        if(item.getData() instanceof FolderItem) {
            return (File) ((FolderItem) item.getData()).getData();
        } else if(item.getData() instanceof FileViewItem) {
            return (File) ((FileViewItem) item.getData()).getData();
        } else if(item.getData() instanceof MediaMetaInfo) {
            return new File(((MediaMetaInfo) item.getData()).getFilePath());
        }
        return null;
    }

    /**
     * Null names never match. Files without an extension match only if FileUtil.getExtension
     * returns one of the listed strings.
     */
    private boolean isPlaylistFile(String filename) {
        return (playlistExtensions != null && filename != null &&
                playlistExtensions.contains(FileUtil.getExtension(filename)));
    }
}
