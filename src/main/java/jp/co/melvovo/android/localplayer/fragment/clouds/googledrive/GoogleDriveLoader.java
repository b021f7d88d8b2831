/*
 * Builds the rows a Google Drive screen shows for one level, on a loader thread. loadInBackground
 * picks a branch from the item's data. A folder id, or the root alias, goes to listFolder, which
 * asks Drive for the folder's children and maps each one to a folder, media or playlist row; sort
 * then orders them by the sort setting. Any other item is read as a playlist file by the parser
 * that createPlaylistParser builds. The helpers are static and take the service and context as
 * arguments, so they keep no loader state.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.googledrive;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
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
import jp.co.melvovo.android.localplayer.fragment.localfile.PListItem;
import jp.co.melvovo.android.localplayer.fragment.localfile.PlaylistParser;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.MediaFile;
import jp.co.melvovo.android.localplayer.util.FileUtil;
import jp.co.melvovo.android.localplayer.util.LogUtil;

/**
 * Loads one level of Google Drive in the background: the root when the item is null, a folder's
 * children (folders, media files and playlist files, sorted by the sort type: 0 newest first, 1
 * by name), or a playlist file's entries in file order.
 */
public class GoogleDriveLoader extends AsyncTaskLoader<SearchResult> {
    static final String TAG = GoogleDriveLoader.class.getSimpleName();
    /**
     * The MIME type Drive gives folders; listFolder compares it exactly to tell folders from
     * files.
     */
    static final String FOLDER_MIME = "application/vnd.google-apps.folder";
    /**
     * contains compares exactly, case included, against what FileUtil.getExtension returns.
     */
    private static final List<String> PLAYLIST_EXTENSIONS = Arrays.asList("m3u", "m3u8", "index");

    private final GoogleDriveService service;
    private final RecyclerItem item;
    private final Setting setting;

    public GoogleDriveLoader(Context context, GoogleDriveService service, RecyclerItem item) {
        super(context);
        this.service = service;
        this.item = item;
        // Read here so loadInBackground can take the current sort type from it on the loader
        // thread.
        this.setting = new Setting(context);
    }

    @Override
    public SearchResult loadInBackground() {
        SearchResult result = new SearchResult();
        try {
            // A null item stands for the Drive root, and a FolderItem holds the Drive File that
            // names the folder to list; any other item is cast to a FileViewItem of a playlist
            // file.
            if (item == null || item.getData() instanceof FolderItem) {
                // "root" is the alias the Drive API accepts for the root folder in a parents
                // query.
                String id = item == null ? "root" : ((File) ((FolderItem) item.getData()).getData()).getId();
                // true lets playlist files show as rows beside folders and media.
                result.items.addAll(listFolder(getContext(), service, id, true));
                // Folders and files are sorted together in one order, not grouped by kind.
                sort(result.items, setting.getSortType());
            } else {
                // A playlist's entries keep their file order; they are not sorted.
                for (MediaMetaInfo info : createPlaylistParser(getContext(), service)
                        .parse((FileViewItem) item.getData())) {
                    result.items.add(new RecyclerItem(info));
                }
            }
        } catch (IOException e) {
            // Both branches add to items only after their call returns, so on failure items stays
            // empty and error carries the exception text for the screen.
            LogUtil.error(TAG, "load", e);
            result.error = e.toString();
        }
        // Below the root a back row and a title row lead the list; the root shows only its items.
        if (item != null) {
            result.displayItems.add(new RecyclerItem(new HeaderInfo(getContext().getString(R.string.label_back))));
            result.displayItems.add(new RecyclerItem(new IndexInfo(item.getTitle())));
        }
        result.displayItems.addAll(result.items);
        // With a non-null item there are already two rows here, so the space row is always added;
        // an empty root listing gets no space row.
        if (result.displayItems.size() > 0) {
            result.displayItems.add(new RecyclerItem(new SpaceItem()));
        }
        return result;
    }

    /**
     * The rows of a folder's children: folders, media files and (when asked) playlist files.
     */
    static List<RecyclerItem> listFolder(Context context, GoogleDriveService service, String folderId,
            boolean playlists) throws IOException {
        List<RecyclerItem> list = new ArrayList<RecyclerItem>();
        // One request returns at most 1000 children of folderId that are not in the trash.
        List<File> files = service.getDrive(context).files().list()
                .setQ("'" + folderId + "' in parents and trashed = false").setMaxResults(1000)
                .execute().getItems();
        for (File file : files) {
            String name = file.getTitle();
            // Classified by name; the type is null for names MediaFile does not know.
            MediaFile.MediaFileType type = MediaFile.getFileType(name);
            // Folders are tested first, so a folder whose name has a media extension still lists
            // as a folder.
            if (FOLDER_MIME.equals(file.getMimeType())) {
                list.add(new RecyclerItem(new FolderItem(name, file, R.drawable.ic_action_folder)));
            } else if (type != null && MediaFile.isMediaFileType(type.fileType)) {
                list.add(new RecyclerItem(createMediaMetaInfo(context, file)));
            } else if (playlists && PLAYLIST_EXTENSIONS.contains(FileUtil.getExtension(name))) {
                list.add(new RecyclerItem(new FileViewItem(name, file, R.drawable.ic_action_playlist)));
            }
        }
        return list;
    }

    /**
     * A media row under the file's stream URI.
     */
    public static MediaMetaInfo createMediaMetaInfo(Context context, File file) {
        // A missing size is passed as 0, and the Drive File is kept as the source so getFile can
        // later read its title and dates for sorting.
        return MediaMetaInfo.createStreamItem(context, GoogleDriveService.getStreamUri(file.getId()),
                file.getTitle(), file.getFileSize() != null ? file.getFileSize() : 0, file);
    }

    /**
     * Reads a Drive playlist file; its entries that are Google Drive stream URIs become tracks.
     */
    public static PlaylistParser createPlaylistParser(final Context context, final GoogleDriveService service) {
        return new PlaylistParser(context, new PlaylistParser.AbstractFilter() {
            @Override
            public InputStream open(FileViewItem item) throws IOException {
                // Downloads the playlist file's content by its Drive id.
                return service.getDrive(context).files().get(((File) item.getData()).getId())
                        .executeMediaAsInputStream();
            }

            @Override
            public boolean isFilter(PListItem.TYPE type, String path) {
                // Only URL entries that the service accepts as Drive stream URIs pass; local paths
                // and other URLs are skipped.
                return type != PListItem.TYPE.URL || !service.accepts(Uri.parse(path));
            }

            @Override
            public MediaMetaInfo find(PListItem.TYPE type, String data) {
                try {
                    Drive drive = service.getDrive(context);
                    // The last path segment of a Drive stream URI is the file id:
                    // getStreamUri("abc") ends in googledrive/abc, which gives "abc", whose
                    // metadata becomes the row.
                    return createMediaMetaInfo(context, drive.files().get(Uri.parse(data).getLastPathSegment()).execute());
                } catch (IOException e) {
                    // Returning null makes parse drop this entry and go on with the rest.
                    LogUtil.error(TAG, data, e);
                    return null;
                }
            }
        });
    }

    static void sort(List<RecyclerItem> items, final int sortType) {
        Collections.sort(items, new Comparator<RecyclerItem>() {
            @Override
            public int compare(RecyclerItem item0, RecyclerItem item1) {
                File f0 = getFile(item0);
                File f1 = getFile(item1);
                if (sortType == 0) {
                    // Sort type 0 puts the newer item first by comparing f1 before f0: modified
                    // times 200 and 100 put the 200 row first.
                    return Long.compare(f1.getModifiedDate().getValue(), f0.getModifiedDate().getValue());
                }
                // Any other sort type orders by title, ignoring case.
                return f0.getTitle().compareToIgnoreCase(f1.getTitle());
            }
        });
    }

    /**
     * All three row kinds hold a Drive File, media rows as the source that createMediaMetaInfo
     * set; data of any other kind fails the MediaMetaInfo cast.
     */
    static File getFile(RecyclerItem item) {
        Object data = item.getData();
        if (data instanceof FolderItem) {
            return (File) ((FolderItem) data).getData();
        } else if (data instanceof FileViewItem) {
            return (File) ((FileViewItem) data).getData();
        }
        return (File) ((MediaMetaInfo) data).getSource();
    }
}
