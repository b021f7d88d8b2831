/*
 * Builds, on a loader worker thread, the list a recycler view shows for Box: either the items of a
 * Box folder or the media entries of a playlist file stored on Box. buildResult chooses the path
 * from recyclerItem. A null item or a FolderItem is listed through loadFolderEntries and then
 * sortEntries. Any other item is downloaded into the work directory by downloadFile and parsed by
 * a PlaylistParser, whose callback turns each entry back into a Box file through
 * createMediaMetaInfo. Box and I/O failures are stored as text in result.error and are not thrown.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.box;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.dao.BoxAndroidFile;
import com.box.boxandroidlibv2.dao.BoxAndroidFolder;
import com.box.boxjavalibv2.dao.BoxItem;
import com.box.boxjavalibv2.dao.BoxTypedObject;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.boxjavalibv2.requests.requestobjects.BoxPagingRequestObject;
import com.box.restclientv2.exceptions.BoxRestException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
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
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.fragment.localfile.PlaylistParser;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.Cache;
import jp.co.melvovo.android.localplayer.media.MediaFile;
import jp.co.melvovo.android.localplayer.net.StreamCacheClient;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.FileUtil;
import jp.co.melvovo.android.localplayer.util.LogUtil;

/**
 * Loads either a Box folder listing or a playlist's entries into a SearchResult; result.items
 * collects the entries and result.displayItems is built as the final list (header, index, entries, trailing space).
 */
public class BoxLoader extends AsyncTaskLoader {
    /**
     * Log tag shared by the instance methods and the static helpers, including the parser
     * callback.
     */
    private static final String logTag = BoxLoader.class.getSimpleName();
    /**
     * Obtained once from the service in the constructor; the folder listing, playlist lookups and
     * downloads all go through this client.
     */
    private BoxAndroidClient client;
    /**
     * The item the user opened: null means the root folder, FolderItem data means a Box folder,
     * and any other data is cast to FileViewItem and treated as a playlist.
     */
    private RecyclerItem recyclerItem;
    private DateFormat dateFormat;
    /**
     * Supplies the sort type that sortEntries reads before sorting.
     */
    private Setting setting;
    /**
     * Extensions compared exactly, by List.contains, against what FileUtil.getExtension returns in
     * isPlaylistFile.
     */
    private List<String> m3u = new ArrayList<String>();
    private Handler handler;

    /**
     * new Handler() binds to the Looper of the constructing thread, so the loader must be built on
     * a thread that has one, such as the main thread.
     */
    public BoxLoader(Context context, BoxnetService service, RecyclerItem recyclerItem) {
        super(context);
        this.recyclerItem = recyclerItem;
        this.client = service.getClient(context);
        this.dateFormat = android.text.format.DateFormat.getDateFormat(context);
        this.setting = new Setting(context);
        this.handler = new Handler();

        m3u.add("m3u");
        m3u.add("m3u8");
        m3u.add("index");
    }

    @Override
    public Object loadInBackground() {
        // Runs on the loader's worker thread; the raw AsyncTaskLoader type is why the SearchResult
        // is returned as Object.
        SearchResult result = buildResult();
        return result;
    }

    public SearchResult buildResult() {
        SearchResult result = new SearchResult();
        if(recyclerItem == null){
            loadFolderEntries(result);
            sortEntries(result);
        }else{
            // Only a FolderItem counts as a folder here; every other data type goes to the
            // playlist branch, which casts it to FileViewItem.
            if(recyclerItem.getData() instanceof FolderItem){
                loadFolderEntries(result);
                sortEntries(result);
            }else{
                loadPlaylistEntries(result);
                // Playlist entries keep the order the parser returned, with no sorting.
                addUnsortedEntries(result);
            }
        }

        // The spacer is added only when result.displayItems is not empty, so an empty listing stays empty.
        if(result.displayItems.size()>0){
            //trailing space item
            result.displayItems.add(new RecyclerItem(new SpaceItem()));
        }

        return result;
    }

    //フォルダの配下のエントリを取得する。
    private void loadFolderEntries(SearchResult result){
        // "0" is the folder id requested when no item is open, that is, for the root listing.
        String id = "0";
        if(recyclerItem != null){
            // The opened item's data must be a FolderItem wrapping a BoxAndroidFolder; either cast
            // throws if it is not.
            id = ((BoxAndroidFolder)(((FolderItem)recyclerItem.getData()).getData())).getId();
        }
        try {
            // One page of at most 1000 entries from offset 0 is requested, and no further pages
            // are fetched, so a larger folder lists only its first 1000 items.
            BoxPagingRequestObject requestObject = BoxPagingRequestObject.pagingRequestObject(1000, 0);
            // name, modified_at and size are the values that the comparator in sortEntries reads
            // through getName, getModifiedAt and getSize.
            requestObject.getRequestExtras().addField("item_status");
            requestObject.getRequestExtras().addField("parent");
            requestObject.getRequestExtras().addField("name");
            requestObject.getRequestExtras().addField("modified_at");
            requestObject.getRequestExtras().addField("size");
            // Folders are always kept. Files are kept only if MediaFile recognises them as media,
            // which gives a MediaMetaInfo, or if they have a playlist extension, which gives a
            // FileViewItem. All other files are dropped.
            for (BoxTypedObject entry : client.getFoldersManager().getFolderItems(id, requestObject).getEntries()) {
                if (entry instanceof BoxAndroidFolder) {
                    FolderItem folderItem = new FolderItem(((BoxAndroidFolder)entry).getName(), entry, R.drawable.ic_action_folder);
                    result.items.add(new RecyclerItem(folderItem));
                } else if (entry instanceof BoxAndroidFile) {
                    String name = ((BoxAndroidFile)entry).getName();
                    MediaFile.MediaFileType fileType = MediaFile.getFileType(name);
                    // getFileType gives null for an unrecognised name, and such a file falls
                    // through to the playlist check.
                    if (fileType != null && MediaFile.isMediaFileType(fileType.fileType)) {
                        MediaMetaInfo metaInfo = createMediaMetaInfo(getContext(), (BoxAndroidFile)entry);
                        result.items.add(new RecyclerItem(metaInfo));
                    } else {
                        if(isPlaylistFile(name)) {
                            FileViewItem fileItem = new FileViewItem(name, entry, R.drawable.ic_action_playlist);
                            result.items.add(new RecyclerItem(fileItem));
                        }
                    }
                }
            }
        } catch (BoxServerException e) {
            result.error = e.toString();
        } catch (BoxRestException e) {
            result.error = e.toString();
        } catch (AuthFatalFailureException e) {
            result.error = e.toString();
        }
    }

    /**
     * Both branches parse the Box id with Long.parseLong, so an id that is not numeric throws
     * NumberFormatException out of this method.
     */
    public static MediaMetaInfo createMediaMetaInfo(Context context, BoxAndroidFile file) {
        MediaMetaInfo mediaInfo = null;
        // The same string is the cache key and the stream URI; a file id "12345" gives SCHEME +
        // "://12345".
        String url = StreamCacheClient.SCHEME + "://" + file.getId();
        Cache cache = CacheIndexHelper.getCache(context, url);
        // A cache hit stores the Cache object and skips the uri, title, album, artist and MIME
        // type that the other branch fills with the file name and unknown-label placeholders.
        if (cache != null) {
            mediaInfo = new MediaMetaInfo();
            mediaInfo.setCache(cache);
            mediaInfo.setId(Long.parseLong(file.getId()));
            mediaInfo.setFileName(file.getName());
            mediaInfo.setSource(file);
        } else {
            MediaFile.MediaFileType mediaFileType = MediaFile.getFileType(file.getName());
            mediaInfo = new MediaMetaInfo();
            mediaInfo.setUri(url);
            mediaInfo.setId(Long.parseLong(file.getId()));
            mediaInfo.setFileName(file.getName());
            mediaInfo.setTitle(file.getName());
            mediaInfo.setAlbum(context.getString(R.string.label_unknown_album));
            mediaInfo.setArtist(context.getString(R.string.label_unknown_artist));
            if (mediaFileType != null) {
                mediaInfo.setMimeType(mediaFileType.mimeType);
            }
            mediaInfo.setSource(file);
        }
        // A file whose size is missing gets size 0.
        mediaInfo.setFileSize(file.getSize() != null ? file.getSize().longValue() : 0);
        return mediaInfo;
    }

    /**
     * The parser reads a Box playlist file after downloading it (downloadFile).
     */
    public static PlaylistParser createPlaylistParser(final Context context, final BoxAndroidClient client) {
        return new PlaylistParser(context, new PlaylistParser.MetaCallback() {
            @Override
            public MediaMetaInfo createInfo(String name, String url) {
                // convPath2MediaId turns the playlist entry's URL into a Box file id; when it
                // gives null, or any exception occurs during the lookup, the callback returns null
                // for that entry.
                String path = StreamCacheClient.convPath2MediaId(url);
                if (path != null) {
                    try {
                        BoxAndroidFile file = (BoxAndroidFile) client.getFilesManager().getFile(path, null);
                        return BoxLoader.createMediaMetaInfo(context, file);
                    } catch (Exception e) {
                        Log.e(logTag, "failed to load m3u item.", e);
                    }
                }
                return null;
            }
        }) {
            @Override
            public List<MediaMetaInfo> parse(FileViewItem item) throws IOException {
                // The playlist is read from a local copy: the download happens first, and
                // super.parse gets a FileViewItem that wraps the downloaded File and keeps the
                // original name and icon.
                File file = downloadFile(context, client, (BoxAndroidFile) item.getData());
                if (file == null) {
                    // A failed download becomes a FileNotFoundException, which is an IOException,
                    // so loadPlaylistEntries records it in result.error.
                    throw new FileNotFoundException(item.getName());
                }
                return super.parse(new FileViewItem(item.getName(), file, item.getIconResId()));
            }
        };
    }

    private void sortEntries(SearchResult result) {
        //back
        if(recyclerItem != null){
            // The back header and the index row titled with the opened item are added only below
            // the root, and they are added before the sorted entries are appended.
            HeaderInfo headerInfo = new HeaderInfo(getContext().getString(R.string.label_back));
            RecyclerItem header = new RecyclerItem(headerInfo);
            result.displayItems.add(header);

            IndexInfo indexInfo = new IndexInfo(recyclerItem.getTitle());
            RecyclerItem index = new RecyclerItem(indexInfo);
            result.displayItems.add(index);
        }
        //sort
        final int sortby = setting.getSortType();
        Collections.sort(result.items, new Comparator<RecyclerItem>() {
            @Override
            public int compare(RecyclerItem item1, RecyclerItem item2) {
                // Folders come before files. Two files are compared by sortby; two folders are
                // ordered by display name ignoring case.
                boolean folder1 = item1.getData() instanceof FolderItem;
                // Example: a folder compared with a media file returns -1, so the folder sorts
                // first whatever sortby is.
                if (folder1 != (item2.getData() instanceof FolderItem)) {
                    return folder1 ? -1 : 1;
                }
                if (!folder1) {
                    // For files the BoxItem comes from the FileViewItem's data or from the
                    // MediaMetaInfo's source, as getBoxItem does.
                    BoxItem info1 = getBoxItem(item1);
                    BoxItem info2 = getBoxItem(item2);
                    return compareTo(info1, info2, sortby);
                } else {
                    return item1.getTitle().compareToIgnoreCase(item2.getTitle());
                }
            }

            int compareTo(BoxItem info1, BoxItem info2, int sortby) {
                // sortby 0 (by date) puts the newest first and 2 the largest first, since info2 is
                // compared against info1; anything else sorts names ascending, case-sensitively.
                if (sortby == 0) {
                    return info2.getModifiedAt().compareTo(info1.getModifiedAt());
                } else if (sortby == 2) {
                    return Double.compare(info2.getSize(), info1.getSize());
                } else {
                    return info1.getName().compareTo(info2.getName());
                }
            }
        });
        // Copies the sorted entries after the header rows, so result.displayItems' order is header, index,
        // entries.
        result.displayItems.addAll(result.items);
    }

    //プレイリストの配下のエントリを取得する。
    private void loadPlaylistEntries(SearchResult result){
        try {
            // A new parser bound to this loader's context and client is built on every load.
            List<MediaMetaInfo> metas = BoxLoader.createPlaylistParser(getContext(), client)
                    .parse((FileViewItem)recyclerItem.getData());

            for (int i = 0; i < metas.size(); i++) {
                MediaMetaInfo metaInfo = metas.get(i);
                result.items.add(new RecyclerItem(metaInfo));
            }
        } catch (IOException e) {
            // Download and parse failures leave result.items empty and set the error text.
            result.error = e.toString();
        }
    }

    /**
     * Returns the downloaded file inside the work directory, or null on any failure or a null
     * stream.
     */
    public static File downloadFile(Context context, BoxAndroidClient client, BoxAndroidFile entry) {
        // Declared outside the try block so that the finally block can close whatever stream was
        // opened.
        InputStream is = null;
        try {
            is = client.getFilesManager().downloadFile(entry.getId(), null);
            if(is != null){
                // The local file takes the Box entry's name; for example "list.m3u" becomes
                // workDir/list.m3u.
                File workDir = Environments.getWorkDir(context);
                File file = new File(workDir, entry.getName());
                // A name that resolves outside the work directory gives null and nothing is
                // written; the stream is still closed in finally.
                if (!isInsideDirectory(workDir, file)) {
                    return null;
                }
                FileUtil.copy(is, file);
                // The copied file is read back and logged at debug level before it is returned.
                logFileContents(file);
                return file;
            }
        } catch (IOException e) {
            // Each failure is printed and control falls through to the final return null, so
            // callers only ever see null.
            e.printStackTrace();
        } catch (BoxServerException e) {
            e.printStackTrace();
        } catch (BoxRestException e) {
            e.printStackTrace();
        } catch (AuthFatalFailureException e) {
            e.printStackTrace();
        } finally{
            if(is != null){
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Canonical paths resolve ".." and symbolic links. Appending a separator keeps a sibling such
     * as "/data/work2" from matching a base of "/data/work". Example: "/data/work/../x.m3u"
     * resolves to "/data/x.m3u" and gives false. An IOException from getCanonicalPath is caught by
     * downloadFile.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Exceptions are printed and swallowed, so logging can never change the result of
     * downloadFile.
     */
    private static void logFileContents(File file){
        BufferedReader reader = null;
        try {
            reader  = new BufferedReader(new FileReader(file));

            String line = "";
            while((line = reader.readLine()) != null){
                LogUtil.debug(logTag, line);
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the same header rows as sortEntries, but the entries keep the parser's order.
     */
    private void addUnsortedEntries(SearchResult result) {
        //back
        if(recyclerItem != null){
            HeaderInfo headerInfo = new HeaderInfo(getContext().getString(R.string.label_back));
            RecyclerItem header = new RecyclerItem(headerInfo);
            result.displayItems.add(header);

            IndexInfo indexInfo = new IndexInfo(recyclerItem.getTitle());
            RecyclerItem index = new RecyclerItem(indexInfo);
            result.displayItems.add(index);
        }
        result.displayItems.addAll(result.items);
    }

    /**
     * Maps each kind of row data to the Box object behind it. Any other data type gives null.
     */
    private BoxItem getBoxItem(RecyclerItem detailItem){
        if(detailItem.getData() instanceof FolderItem){
            return (BoxAndroidFolder)(((FolderItem)detailItem.getData()).getData());
        }else if(detailItem.getData() instanceof FileViewItem){
            return (BoxAndroidFile)(((FileViewItem)detailItem.getData()).getData());
        }else if(detailItem.getData() instanceof MediaMetaInfo){
            return (BoxAndroidFile)(((MediaMetaInfo)detailItem.getData()).getSource());
        } else {
            return null;
        }
    }

    /**
     * True only when the value FileUtil.getExtension gives for the name exactly matches one of the m3u list
     * entries; a null name gives false.
     */
    private boolean isPlaylistFile(String name){
        // The m3u list and the name are both checked for null before contains is called, and
        // either being null gives false.
        return !(m3u == null || name == null || !m3u.contains(FileUtil.getExtension(name)));
    }
}
