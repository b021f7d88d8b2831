/*
 * Runs off the UI thread. It expands the rows into tracks with RegisterPlayOrderTask.selectTracks
 * and builds one cache-index insert for each track whose URI has no entry yet. All inserts go to
 * the provider in one batch. Afterwards every track whose URI has the stream-cache scheme is
 * handed to the application's MediaDownloader. The result is the number of inserts, or 0 when
 * anything throws.
 */
package jp.co.melvovo.android.localplayer.media;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.fragment.localfile.PlaylistParser;
import jp.co.melvovo.android.localplayer.net.MediaDownloader;
import jp.co.melvovo.android.localplayer.net.StreamCacheClient;
import jp.co.melvovo.android.localplayer.util.LogUtil;

/**
 * "Make cache": puts the tracks of the given rows into the cache index, those not in it yet, and
 * queues a download of each stream track. A local file is its own cache.
 */
public class MediaSelectActionTask extends AsyncTask<RecyclerItem, Void, Integer> {
    private static final String TAG = MediaSelectActionTask.class.getSimpleName();

    protected final Context context;
    private final ItemSelector itemSelector;
    private final PlaylistParser parser;

    public MediaSelectActionTask(Context context, ItemSelector itemSelector, PlaylistParser parser) {
        this.context = context;
        this.itemSelector = itemSelector;
        this.parser = parser;
    }

    @Override
    protected Integer doInBackground(RecyclerItem... items) {
        try {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            List<ITrack> tracks = RegisterPlayOrderTask.selectTracks(itemSelector, parser, items);
            for (ITrack track : tracks) {
                // Each lookup reads the database before the batch is applied, so a track listed
                // twice gets two inserts and counts twice.
                if (CacheIndexHelper.getCache(context, track.getUri()) == null) {
                    CacheIndexHelper.addInsertOperation(context, track, operations);
                }
            }
            // One batch for all inserts, sent to the authority of the cache-index URI. It runs
            // before any download is queued.
            context.getContentResolver().applyBatch(PlayOrderContentProvider.CACHE_INDEX_URI.getAuthority(), operations);
            // Stream tracks are downloaded into their cache files ahead of play.
            MediaDownloader downloader = ((MyApplication) context.getApplicationContext()).getMediaDownloader();
            for (ITrack track : tracks) {
                // Every stream track is queued, including those already in the index, while local
                // files are not downloaded.
                if (StreamCacheClient.SCHEME.equals(Uri.parse(track.getUri()).getScheme())) {
                    downloader.add(track);
                }
            }
            // This counts new index entries, not downloads, so 0 can mean nothing was new as well
            // as failure.
            return operations.size();
        } catch (Exception e) {
            // Any exception, including one from applyBatch, ends here. When the batch fails, no
            // download has been queued yet.
            LogUtil.error(TAG, "make cache", e);
            return 0;
        }
    }
}
