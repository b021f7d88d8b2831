/*
 * Builds the rows shown for one Dropbox level off the main thread. loadItems takes one of two
 * paths by the item: null or a FolderItem lists the folder through the service's API, anything
 * else is parsed as a playlist. Both paths then add back and title rows to displayItems when
 * inside a level, and only folder listings are sorted. displayItems ends with every item and then
 * a space row when non-empty. Failures are logged and their text is put in result.error, not
 * thrown.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.dropbox;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.FolderItem;
import jp.co.melvovo.android.localplayer.core.bean.HeaderInfo;
import jp.co.melvovo.android.localplayer.core.bean.IndexInfo;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.core.bean.SpaceItem;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.fragment.localfile.PlaylistParser;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.MediaFile;
import jp.co.melvovo.android.localplayer.net.StreamCacheClient;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.FileUtil;
import jp.co.melvovo.android.localplayer.util.LogUtil;

/**
 * Loads one level of the Dropbox account in the background: the root when the item is null, a
 * folder's children, or a playlist file's entries.
 */
public class DropboxLoader extends AsyncTaskLoader<SearchResult> {
    static final String TAG = DropboxLoader.class.getSimpleName();
    /**
     * A file that is not a media type shows as a playlist row only when FileUtil.getExtension
     * returns exactly one of these strings, since List.contains compares with equals.
     */
    private static final List<String> playlistExtensions = Arrays.asList("m3u", "m3u8", "index");

    private final DropboxService service;
    private final RecyclerItem item;
    /**
     * Built once per loader; the sort type is read from it each time sortItems runs.
     */
    private final Setting setting;

    public DropboxLoader(Context context, DropboxService service, RecyclerItem item) {
        super(context);
        this.service = service;
        this.item = item;
        this.setting = new Setting(context);
    }

    @Override
    public SearchResult loadInBackground() {
        return loadItems();
    }

    public SearchResult loadItems() {
        SearchResult result = new SearchResult();
        // The item's data must be a FolderItem or the FileViewItem made for a playlist row, since
        // the else branch casts it to FileViewItem.
        if (item == null || item.getData() instanceof FolderItem) {
            fetchFolder(result);
            // Navigation rows go into displayItems, while sortItems sorts only items, so the back
            // and title rows stay on top whatever the sort.
            addNavigation(result);
            sortItems(result);
        } else {
            parsePlaylistItems(result);
            // Playlist entries are not sorted, so they keep the order of the playlist file.
            addNavigation(result);
        }
        // displayItems is the navigation rows followed by the content; a folder with three entries
        // gives back, title, three rows and the space row, six in all.
        result.displayItems.addAll(result.items);
        // An empty root listing stays empty, but inside a level the navigation rows make the size
        // positive, so the space row is added even when the folder has nothing.
        if (result.displayItems.size() > 0) {
            result.displayItems.add(new RecyclerItem(new SpaceItem()));
        }
        return result;
    }

    /**
     * The folder's subfolders, media files and playlist files.
     */
    private void fetchFolder(SearchResult result) {
        // The root is "/"; otherwise the path comes from the Entry that fetchFolder stored in the
        // FolderItem when it built that folder's row.
        String path = item == null ? "/" : ((DropboxAPI.Entry) ((FolderItem) item.getData()).getData()).path;
        try {
            // The fourth argument true asks for the folder's contents, which the loop below walks.
            DropboxAPI.Entry folder = service.getApi(getContext()).metadata(path, 0, null, true, null);
            for (DropboxAPI.Entry entry : folder.contents) {
                // Directories are checked first, then media types, then playlist extensions;
                // entries matching none of these are left out.
                MediaFile.MediaFileType type = MediaFile.getFileType(entry.fileName());
                if (entry.isDir) {
                    result.items.add(new RecyclerItem(new FolderItem(entry.fileName(), entry, R.drawable.ic_action_folder)));
                } else if (type != null && MediaFile.isMediaFileType(type.fileType)) {
                    // The Entry is kept as the row's source, which getEntry needs when sorting.
                    result.items.add(new RecyclerItem(createMediaMetaInfo(getContext(), entry)));
                } else if (playlistExtensions.contains(FileUtil.getExtension(entry.fileName()))) {
                    result.items.add(new RecyclerItem(new FileViewItem(entry.fileName(), entry, R.drawable.ic_action_playlist)));
                }
            }
        } catch (DropboxException e) {
            LogUtil.error(TAG, "listing " + path, e);
            // The caller still adds navigation rows, so the user can go back from a folder that
            // failed to list.
            result.error = e.toString();
        }
    }

    private void parsePlaylistItems(SearchResult result) {
        try {
            PlaylistParser parser = createPlaylistParser(getContext(), service.getApi(getContext()));
            // The FileViewItem's data is the Entry from fetchFolder, which the parser's parse
            // reads to download the file.
            for (MediaMetaInfo info : parser.parse((FileViewItem) item.getData())) {
                result.items.add(new RecyclerItem(info));
            }
        } catch (IOException e) {
            // This also catches the DropboxException that the parser wraps when the download
            // fails.
            LogUtil.error(TAG, "playlist " + item.getTitle(), e);
            result.error = e.toString();
        }
    }

    /**
     * Inside a folder or playlist, the back row and its title come first.
     */
    private void addNavigation(SearchResult result) {
        if (item != null) {
            // Back row first, then the title of the level being shown.
            result.displayItems.add(new RecyclerItem(new HeaderInfo(getContext().getString(R.string.label_back))));
            result.displayItems.add(new RecyclerItem(new IndexInfo(item.getTitle())));
        }
    }

    /**
     * Folders come before files; sort type 0 puts the newest first, any other orders names
     * ignoring case.
     */
    private void sortItems(SearchResult result) {
        final int sortType = setting.getSortType();
        Collections.sort(result.items, new Comparator<RecyclerItem>() {
            @Override
            public int compare(RecyclerItem item1, RecyclerItem item2) {
                DropboxAPI.Entry entry1 = getEntry(item1);
                DropboxAPI.Entry entry2 = getEntry(item2);
                // Folders come before files under either sort type, so a folder "z" still comes
                // before a file "a".
                if (entry1.isDir != entry2.isDir) {
                    return entry1.isDir ? -1 : 1;
                }
                if (sortType == 0) {
                    // The arguments are swapped to put the newest first: an older entry1 has the
                    // smaller time, so the result is positive and entry1 goes after entry2.
                    return Long.compare(toTime(entry2.modified), toTime(entry1.modified));
                }
                // Case is ignored, so "abc.mp3" comes before "Beta.mp3".
                return entry1.fileName().compareToIgnoreCase(entry2.fileName());
            }
        });
    }

    private static long toTime(String modified) {
        try {
            // A modified date that fails to parse becomes 0, so under sort type 0 that entry sorts
            // as the oldest, after all others.
            return new SimpleDateFormat(DropboxAPI.DATE_FORMAT, Locale.US).parse(modified).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * The three row types built by fetchFolder map back to their Entry; a media row relies on
     * MediaMetaInfo returning the entry passed to createStreamItem as its source.
     */
    private static DropboxAPI.Entry getEntry(RecyclerItem item) {
        Object data = item.getData();
        if (data instanceof FolderItem) {
            return (DropboxAPI.Entry) ((FolderItem) data).getData();
        } else if (data instanceof FileViewItem) {
            return (DropboxAPI.Entry) ((FileViewItem) data).getData();
        }
        return (DropboxAPI.Entry) ((MediaMetaInfo) data).getSource();
    }

    /**
     * A file's row under its stream URI, stream:// and the file's path.
     */
    public static MediaMetaInfo createMediaMetaInfo(Context context, DropboxAPI.Entry entry) {
        // Uri.encode keeps the slashes and escapes the rest, so the path "/Music/a b.mp3" gives
        // the scheme followed by ":///Music/a%20b.mp3", a URI with an empty host.
        return MediaMetaInfo.createStreamItem(context,
                StreamCacheClient.SCHEME + "://" + Uri.encode(entry.path, "/"), entry.fileName(), entry.bytes, entry);
    }

    /**
     * Reads a Dropbox playlist file after downloading it into the work folder under its own path.
     * Its entries name Dropbox files by stream URI, by path, or relative to the playlist; entries
     * that name no file are left out.
     */
    public static PlaylistParser createPlaylistParser(final Context context,
            final DropboxAPI<AndroidAuthSession> api) {
        // Downloaded playlists are stored under this folder at their own Dropbox path, which lets
        // createInfo turn a local path back into a Dropbox path.
        final File workDir = Environments.getWorkDir(context);
        return new PlaylistParser(context, new PlaylistParser.MetaCallback() {
            @Override
            public MediaMetaInfo createInfo(String name, String url) {
                // A stream URL gives its path, a path under workDir loses the workDir prefix, and
                // anything else is taken as a Dropbox path already; with workDir "/w",
                // "/w/Music/a.mp3" becomes "/Music/a.mp3".
                String path = url.startsWith(StreamCacheClient.STREAM_URL_PREFIX) ? Uri.parse(url).getPath()
                        : url.startsWith(workDir.getPath()) ? url.substring(workDir.getPath().length()) : url;
                try {
                    // Here the fourth argument is false, so only the entry itself is fetched; a
                    // folder or a lookup failure leads to null, which drops the entry.
                    DropboxAPI.Entry entry = api.metadata(path, 0, null, false, null);
                    if (!entry.isDir) {
                        return createMediaMetaInfo(context, entry);
                    }
                } catch (DropboxException e) {
                    // Logged at debug level only, since an entry that names no Dropbox file is
                    // simply skipped.
                    LogUtil.debug(TAG, "playlist entry " + url + ": " + e.getMessage());
                }
                return null;
            }
        }) {
            @Override
            public List<MediaMetaInfo> parse(FileViewItem item) throws IOException {
                DropboxAPI.Entry entry = (DropboxAPI.Entry) item.getData();
                // The Dropbox path starts with "/" and is appended to workDir, so
                // "/Music/list.m3u" is saved as workDir followed by "/Music/list.m3u".
                File file = new File(workDir, entry.path);
                // Creates the local copy of the playlist's folder chain so the copy below can
                // write the file.
                file.getParentFile().mkdirs();
                try {
                    InputStream in = api.getFileStream(entry.path, null);
                    try {
                        FileUtil.copy(in, file);
                    } finally {
                        // Closes the download stream even when the copy fails.
                        in.close();
                    }
                } catch (DropboxException e) {
                    // parse may throw only IOException, so Dropbox errors are wrapped in one.
                    throw new IOException(e);
                }
                // The base parser reads the local copy under the playlist's name and icon, and
                // each entry is resolved through createInfo above.
                return super.parse(new FileViewItem(item.getName(), file, item.getIconResId()));
            }
        };
    }
}
