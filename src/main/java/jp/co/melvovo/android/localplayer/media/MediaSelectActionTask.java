package jp.co.melvovo.android.localplayer.media;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.fragment.localfile.PlaylistParser;
import jp.co.melvovo.android.localplayer.util.LogUtil;

/**
 * "Make cache": puts the tracks of the given rows into the cache index, those not in it yet. A
 * local file is its own cache.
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
            for (ITrack track : RegisterPlayOrderTask.selectTracks(itemSelector, parser, items)) {
                if (CacheIndexHelper.getCache(context, track.getUri()) == null) {
                    CacheIndexHelper.addInsertOperation(context, track, operations);
                }
            }
            context.getContentResolver().applyBatch(PlayOrderContentProvider.CACHE_INDEX_URI.getAuthority(), operations);
            return operations.size();
        } catch (Exception e) {
            LogUtil.error(TAG, "make cache", e);
            return 0;
        }
    }
}
