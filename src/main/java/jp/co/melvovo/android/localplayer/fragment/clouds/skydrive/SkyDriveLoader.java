/*
 * Loads one level of the cloud-drive browser in the background as a SearchResult. With no item it
 * lists the drive root; with a FolderItem it lists that folder; with any other item it parses the
 * item as a playlist file. Entries are gathered in result.items first. displayItems then receives
 * a back row and a title row (unless at the root), the entries, and finally a Space row. Folder
 * listings are sorted by name using the saved sort setting, while playlist entries keep their
 * parsed order. Static helpers build MediaMetaInfo from service objects, create a PlaylistParser
 * that streams files from the service, and start a file download.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.skydrive;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;

import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveDownloadOperation;
import com.microsoft.live.LiveDownloadOperationListener;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.melvovo.android.localplayer.core.MyApplication;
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
import jp.co.melvovo.android.localplayer.util.MiscUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SkyDriveLoader extends AsyncTaskLoader<SearchResult> {
    static final String TAG = SkyDriveLoader.class.getSimpleName();
    
    /**
     * isPlaylistFile checks FileUtil.getExtension's result against these strings by exact
     * equality.
     */
    private List<String> playlistExtensions = new ArrayList<String>();
    private DateFormat dateFormat;
    private SkyDriveService service;
    /**
     * Null means the root listing. Otherwise this is the folder or playlist item whose contents
     * are loaded, and its title becomes the title row.
     */
    private RecyclerItem item;
    private Setting setting;
    private Handler handler;

    public SkyDriveLoader(Context context, SkyDriveService service,
            RecyclerItem item) {
        super(context);
        this.item = item;
        this.service = ((MyApplication)context.getApplicationContext()).getSkyDriveService();
        this.dateFormat = android.text.format.DateFormat.getDateFormat(context);
        this.setting = new Setting(context);
        // The main looper's, so a page can list a folder on a background thread too.
        this.handler = new Handler(Looper.getMainLooper());

        playlistExtensions.add("m3u");
        playlistExtensions.add("m3u8");
        playlistExtensions.add("index");
    }
    
    static public MediaMetaInfo createMetaInfo(Context context, SkyDriveObject object) {
        // The cache index and playback identify a remote object by a StreamCacheClient-scheme URL
        // built from its id.
        String url = StreamCacheClient.SCHEME + "://" + object.getId();
        Cache info = CacheIndexHelper.getCache(context, url);
        // A cache index entry supplies the metadata through setCache. Only the name, size and
        // source are added here.
        if(info != null) {
            MediaMetaInfo m = new MediaMetaInfo();
            m.setCache(info);
            m.setFileName(object.getName());
            m.setFileSize(object.getSize());
            m.setSource(object);
            return m;
        }
        else {
            MediaFile.MediaFileType fileType = MediaFile.getFileType(object.getName());

            MediaMetaInfo m = new MediaMetaInfo();
            m.setUri(url);
            m.setFileName(object.getName());

            // Audio objects use the service's tags, and an empty title falls back to the file
            // name. The duration string becomes a number through MiscUtils.toLong.
            if(object instanceof SkyDriveAudio) {
                SkyDriveAudio audio = (SkyDriveAudio)object;
                String title = audio.getTitle();
                if (MiscUtils.isEmpty(title)) {
                    title = audio.getName();
                }
                String album = audio.getAlbum();
                String artist = audio.getArtist();
                String duration = audio.getDuration();

                m.setTitle(title);
                m.setAlbum(album);
                m.setArtist(artist);
                m.setDuration(MiscUtils.toLong(duration));
            }
            else {
                // Other objects get the file name as title and the localized unknown album and
                // artist labels. A MIME type is set only when MediaFile recognises the extension.
                m.setTitle(object.getName());
                m.setAlbum(context.getString(R.string.label_unknown_album));
                m.setArtist(context.getString(R.string.label_unknown_artist));
                
                if(fileType != null) {
                    m.setMimeType(fileType.mimeType);
                }
            }
            // Both branches set the source, which lets getObject recover the SkyDriveObject when
            // sorting.
            m.setFileSize(object.getSize());
            m.setSource(object);
            return m;
        }
    }

    static public PlaylistParser createPlaylistParser(Context context, SkyDriveService service) {
        // Each open downloads "<id>/content" synchronously. A LiveOperationException is wrapped in
        // an IOException, so parser failures all reach the caller as IOException.
        return new PlaylistParser(context, new ProxyStreamOpener() {
            @Override
            public InputStream openStream(String id) throws IOException {
                try {
                    return service.getClient(context).download(id + "/content").getStream();
                } catch (LiveOperationException e) {
                    throw new IOException(e);
                }
            }
        });
    }

    /**
     * The download runs asynchronously into the work dir under the object's name, and the File is
     * returned at once, before the download finishes. Callers cannot rely on its contents yet.
     * Completion and failure are only logged.
     */
    public static File downloadFile(final Context context, LiveConnectClient client, final SkyDriveFile object) {
        File workDir = Environments.getWorkDir(context);
        final File file = new File(workDir, object.getName());
        client.downloadAsync(object.getId() + "/content", file, new LiveDownloadOperationListener() {
            @Override
            public void onDownloadProgress(int i, int i2, LiveDownloadOperation liveDownloadOperation) {
                LogUtil.debug(TAG, " Downloaded " + i + " bytes of " + i2 + " total.");
            }

            @Override
            public void onDownloadFailed(LiveOperationException e, LiveDownloadOperation liveDownloadOperation) {
                LogUtil.error(TAG, "Fail to fetch file ", e);
            }

            @Override
            public void onDownloadCompleted(LiveDownloadOperation liveDownloadOperation) {
                LogUtil.debug(TAG, file.getAbsolutePath() + " download completed.");
                printFile(file);
            }
        });

        return file;
    }

    /**
     * Writes the file to the debug log line by line. Any exception is printed and not passed on.
     */
    private static void printFile(File file){
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            for(;;) {
                String line = br.readLine();
                if(line == null) {
                    break;
                }
                LogUtil.debug(TAG, line);
            }
            br.close();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the loader's background thread, which matters because search makes blocking network
     * calls.
     */
    @Override
    public SearchResult loadInBackground() {
        return search();
    }

    /**
     * The item decides the mode: null or a FolderItem lists a remote folder, and anything else is
     * parsed as a playlist.
     */
    public SearchResult search() {
        SearchResult result = new SearchResult();
        if(item == null) {
            /*
             * フォルダを検索
             */
            fetchRemoteFolder(result);
            addSortedItems(result);
        }
        else if(item.getData() instanceof FolderItem){
            /*
             * フォルダを探索
             */
            fetchRemoteFolder(result);
            addSortedItems(result);
        }
        else {
            /*
             * プレイリストファイルを解析
             */
            parsePlaylistItems(result);
            addUnsortedItems(result);
        }
        
        // The Space row is added only to a non-empty list. A root listing that fails or finds
        // nothing stays empty. A non-root load always has the back and title rows, so it always
        // ends with a Space.
        if(result.displayItems.size() > 0) {
            result.displayItems.add(new RecyclerItem(new SpaceItem()));
        }
        
        return result;
    }

    /**
     * フォルダを検索
     * @param result
     */
    private void fetchRemoteFolder(SearchResult result) {
        // The request path is "me/skydrive/files?filter=folders,audio,albums,photos" at the root,
        // and "<id>/files" with the same filter for a folder.
        StringBuilder path = new StringBuilder();
        if(item == null) {
            path.append("me/skydrive");
        }
        else {
            SkyDriveObject object = (SkyDriveObject)((FolderItem)item.getData()).getData();
            path.append(object.getId());
        }
        path.append("/files").append("?filter=folders,audio,albums,photos");

        try {
            // A blocking call; a null operation leaves the result unchanged.
            LiveOperation operation = service.getClient(getContext()).get(
                    path.toString());
            if (operation != null) {
                JSONObject obj = operation.getResult();
                // A service error gives the result no entries and its text as the result's error.
                if (obj.has("error")) {
                    JSONObject error = obj.optJSONObject("error");
                    String message = error.optString("message");
                    String type = error.optString("code");
                    LogUtil.debug(TAG, type + ": " + message);
                    result.error = type + ": " + message;
                } else {
                    JSONArray data = obj.optJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        // SkyDriveObject.create picks a subclass for each entry. Folders and
                        // albums become FolderItems with different icons, and audio becomes
                        // MediaMetaInfo. Other files are kept only when their extension marks them
                        // as playlists, so everything else is dropped.
                        final SkyDriveObject object = SkyDriveObject.create(data.optJSONObject(i));
                        String title = object.getName();
                        LogUtil.debug(TAG, "skydrive title=" + title + " class="+ object.getClass().getSimpleName());
                        if (object instanceof SkyDriveFolder) {
                            FolderItem folderItem = new FolderItem(
                                    object.getName(),
                                    object,
                                    R.drawable.ic_action_folder);
                            result.items.add(new RecyclerItem(folderItem));
                        }
                        else if(object instanceof SkyDriveAlbum) {
                            FolderItem folderItem = new FolderItem(
                                    object.getName(),
                                    object,
                                    R.drawable.ic_action_type_album);
                            result.items.add(new RecyclerItem(folderItem));
                        }
                        else if (object != null) {
                            if(object instanceof SkyDriveAudio) {
                                MediaMetaInfo info = createMetaInfo(getContext(), object);
                                result.items.add(new RecyclerItem(info));
                            }
                            else if(isPlaylistFile(title)) {
                                FileViewItem fileViewItem = new FileViewItem(
                                        title, object, R.drawable.ic_action_playlist);
                                result.items.add(new RecyclerItem(fileViewItem));
                            }
                        }
                    }
                }
            }
        } catch (LiveOperationException e) {
            // A transport failure leaves any entries already added and records the exception's
            // text as the error.
            result.error = e.toString();
        }
    }

    /**
     * ソートした項目を追加
     * @param result
     */
    private void addSortedItems(SearchResult result) {
        //headerを挿入
        if(item != null) {
            HeaderInfo headerInfo = new HeaderInfo(getContext().getString(R.string.label_back));
            RecyclerItem headerItem = new RecyclerItem(headerInfo);
            result.displayItems.add(headerItem);

            IndexInfo indexInfo = new IndexInfo(this.item.getTitle());
            RecyclerItem indexItem = new RecyclerItem(indexInfo);
            result.displayItems.add(indexItem);
        }

        // Folders, albums, audio and playlists are sorted together by name only. Sort type 0 gives
        // descending order and any other value ascending. String.compareTo is case-sensitive, so
        // ascending "b", "a", "C" becomes "C", "a", "b". An item with no object or name is placed
        // before a named one.
        final int sort = setting.getSortType();
        Collections.sort(result.items, new Comparator<RecyclerItem>() {
            public int compare(RecyclerItem item0, RecyclerItem item1) {

                SkyDriveObject object0 = getObject(item0);
                SkyDriveObject object1 = getObject(item1);
                String s = object0 != null ? object0.getName() : null;
                String t = object1 != null ? object1.getName() : null;
                
                if(s == null) {
                    return -1;
                }
                else if(t == null) {
                    return 1;
                }

                if (sort == 0) {
                    return t.compareTo(s);
                } else {
                    return s.compareTo(t);
                }
            }
        });
        // Sorting happens before the copy, so displayItems holds the header rows followed by the
        // sorted entries.
        result.displayItems.addAll(result.items);
    }
    
    /**
     * プレイリストを解析
     * @param result
     */
    private void parsePlaylistItems(SearchResult result) {
        try {
            // The item must hold a FileViewItem here. An IOException leaves no playlist entries
            // and its text as the result's error.
            PlaylistParser parser = createPlaylistParser(getContext(), service);
            List<MediaMetaInfo> infoList = parser.parse((FileViewItem)item.getData());
            // Entries are added in the order the parser returned them.
            for(int i=0;i<infoList.size();i++) {
                MediaMetaInfo info = infoList.get(i);
                result.items.add(new RecyclerItem(info));
            }
        } catch (IOException e) {
            result.error = e.toString();
        }
    }

    /**
     * Works like addSortedItems but keeps result.items in its existing order, so a playlist shows
     * in file order.
     */
    private void addUnsortedItems(SearchResult result) {
        //headerを挿入
        if(item != null) {
            HeaderInfo headerInfo = new HeaderInfo(getContext().getString(R.string.label_back));
            RecyclerItem headerItem = new RecyclerItem(headerInfo);
            result.displayItems.add(headerItem);

            IndexInfo indexInfo = new IndexInfo(this.item.getTitle());
            RecyclerItem indexItem = new RecyclerItem(indexInfo);
            result.displayItems.add(indexItem);
        }
        
        result.displayItems.addAll(result.items);
    }

    /**
     * Unwraps the SkyDriveObject from each of the three data kinds the loader creates. Any other
     * data gives null, which the comparator sorts first.
     */
    private SkyDriveObject getObject(RecyclerItem item) {
        if(item.getData() instanceof FolderItem) {
            return (SkyDriveObject)((FolderItem)item.getData()).getData();
        }
        else if(item.getData() instanceof FileViewItem) {
            return (SkyDriveObject)((FileViewItem)item.getData()).getData();
        }
        else if(item.getData() instanceof MediaMetaInfo) {
            return (SkyDriveObject)((MediaMetaInfo)item.getData()).getSource();
        }
        return null;
    }

    private boolean isPlaylistFile(String filename) {
        // A null filename gives false.
        return (playlistExtensions == null || filename == null) ? false : playlistExtensions.contains(FileUtil.getExtension(filename));
    }
}
