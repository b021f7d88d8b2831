/*
 * Plugs OneDrive into PlaylistParser. Subclasses supply openStream to fetch a file's bytes by its
 * OneDrive id, and open passes it the id of the SkyDriveObject inside the playlist item. isFilter
 * lets through only URL entries that the app's SkyDriveService accepts. find turns each of those
 * into a track by asking the Live client for the item's JSON and building the row with
 * SkyDriveLoader.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.skydrive;

import android.net.Uri;

import com.microsoft.live.LiveOperationException;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;

import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.fragment.localfile.PListItem;
import jp.co.melvovo.android.localplayer.fragment.localfile.PlaylistParser;
import jp.co.melvovo.android.localplayer.net.StreamCacheClient;
import jp.co.melvovo.android.localplayer.util.LogUtil;

/**
 * Reads a OneDrive playlist file for the parser through openStream (by the file's id); its
 * entries that are OneDrive stream URIs become tracks.
 */
public abstract class ProxyStreamOpener extends PlaylistParser.AbstractFilter {

    public abstract InputStream openStream(String id) throws IOException;

    @Override
    public InputStream open(FileViewItem item) throws IOException {
        return openStream(((SkyDriveObject) item.getData()).getId());
    }

    @Override
    public boolean isFilter(PListItem.TYPE type, String path) {
        // An entry that is not a URL, or a URL whose media id does not start with "file.", is
        // skipped.
        return type != PListItem.TYPE.URL
                || !MyApplication.getInstance().getSkyDriveService().accepts(Uri.parse(path));
    }

    @Override
    public MediaMetaInfo find(PListItem.TYPE type, String data) {
        MyApplication app = MyApplication.getInstance();
        try {
            JSONObject object = app.getSkyDriveService().getClient(app)
                    .get(StreamCacheClient.convPath2MediaId(data)).getResult();
            // An answer with an "error" key gives null, so parse drops the entry.
            return object.has("error") ? null : SkyDriveLoader.createMetaInfo(app, SkyDriveObject.create(object));
        } catch (LiveOperationException e) {
            LogUtil.error(SkyDriveLoader.TAG, data, e);
            return null;
        }
    }
}
