/*
 * Removes cached tracks, and optionally their album and artist rows, from the play-order content
 * provider on a background thread while a non-cancelable spinner covers the UI. onPreExecute shows
 * the dialog, doInBackground hands the selected items to deleteItems, and onPostExecute dismisses
 * the dialog and toasts the outcome. Album and artist selections are expanded into their matching
 * cache-index rows, queried with CachelistLoader's search hints, and every row goes through
 * addCacheOperation. All collected operations are applied in one applyBatch call, and only after
 * it returns is an UpdateCacheEvent posted on the default EventBus. The deleteFile flag, fixed at
 * construction, chooses between removing index rows and only clearing their files.
 */
package jp.co.melvovo.android.localplayer.fragment.cachelist;

import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchHint;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.AlbumInfo;
import jp.co.melvovo.android.localplayer.media.ArtistInfo;
import jp.co.melvovo.android.localplayer.media.Cache;
import jp.co.melvovo.android.localplayer.net.StreamCacheClient;
import jp.co.melvovo.android.localplayer.util.LogUtil;

public class DeleteCacheTask extends AsyncTask<RecyclerItem, Integer, String> {
    private static final String TAG = DeleteCacheTask.class.getSimpleName();

    /**
     * Used both for the dialog and toasts on the UI thread and for content resolver calls on the
     * worker thread.
     */
    private Context context;
    /**
     * When true, index rows and album/artist rows are deleted; when false, streaming rows keep
     * their row but lose their file, and local rows stay unless their file is missing.
     */
    private boolean deleteFile;
    /**
     * Created in onPreExecute and dismissed in showResult, so showResult relies on onPreExecute
     * having run first.
     */
    private ProgressDialog progressDialog;
    private Setting setting;

    @Override
    protected String doInBackground(RecyclerItem... params) {
        // Runs on the worker thread; a null result means the batch was applied without an
        // exception.
        return deleteItems(params);
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the UI thread with the message from deleteItems.
        showResult(result);
    }

    public DeleteCacheTask(Context context, boolean deleteFile) {
        this.context = context;
        this.deleteFile = deleteFile;

        // Built once here and passed to the album and artist hint builders, so the deletion
        // queries match what the cache list shows.
        setting = new Setting(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.msg_deleting_cache));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // With cancel disabled the back key cannot close the spinner, so it stays up until
        // showResult dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Runs off the UI thread. Returns null on success, or the exception message when building or
     * applying the batch threw. Items whose data is not AlbumInfo, ArtistInfo or Cache are
     * ignored. An exception without a message gives its name instead.
     */
    protected String deleteItems(RecyclerItem... params) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        String resultMessage = null;
        try {
            int start = 0;
            for (RecyclerItem item : params) {
                if (item.getData() instanceof AlbumInfo) {
                    start = addAlbumOperations(ops, start, (AlbumInfo)item.getData());
                } else if (item.getData() instanceof ArtistInfo) {
                    start = addArtistOperations(ops, start, (ArtistInfo)item.getData());
                } else if (item.getData() instanceof Cache) {
                    start = addCacheOperation(ops, start, item);
                }
            }
            // An empty selection, or one holding only unrecognized data, calls no provider and
            // posts no event.
            if(ops.size() > 0) {
                // Every operation collected above goes to the play-order provider authority in one
                // call; any exception it throws lands in the catch below and becomes the toast
                // text.
                context.getContentResolver().applyBatch("jp.co.melvovo.android.localplayer.free.playorder", ops);

                LogUtil.d(TAG, "notifyChange cache index");
                UpdateCacheEvent event = new UpdateCacheEvent();
                event.setUpdated(true);
                // Listeners of UpdateCacheEvent are told the cache index changed so they can
                // reload.
                EventBus.getDefault().post(event);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // This text is what showResult shows in place of the success message.
            resultMessage = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        return resultMessage;
    }

    protected void showResult(String resultMessage) {
        // The spinner is closed first, then one toast reports either the error text or the success
        // string.
        progressDialog.dismiss();
        if(resultMessage != null){
            Toast.makeText(context, resultMessage, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, context.getString(R.string.msg_delete_successful), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Queries the cache index with the same where clause, arguments and sort order that
     * CachelistLoader.createAlbumHint builds, wraps each row as a Cache in a RecyclerItem and runs
     * it through addCacheOperation, so album tracks follow the per-track rules. The cursor is
     * closed in finally even when the query or a row conversion throws up to deleteItems.
     */
    private int addAlbumOperations(ArrayList<ContentProviderOperation> ops, int index, AlbumInfo item) {
        Cursor cursor = null;
        try {
            SearchHint hint = CachelistLoader.createAlbumHint(context, setting, item);
            cursor = context.getContentResolver().query(PlayOrderContentProvider.CACHE_INDEX_URI, null, hint.where, hint.whereArgs.toArray(new String[0]), hint.sortOrder);
            if(cursor != null && cursor.moveToFirst()){
                do {
                    Cache cache = new Cache().fromCursor(cursor);
                    RecyclerItem t = new RecyclerItem(cache);
                    index = addCacheOperation(ops, index, t);
                } while (cursor.moveToNext());
            }
            // The album row is deleted only with deleteFile and a positive id, and its delete
            // follows its tracks' operations in the batch.
            if(deleteFile && item.id > 0){
                ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(PlayOrderContentProvider.ALBUM_URI, item.id)).build());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return index;
    }

    /**
     * Mirrors addAlbumOperations with createArtistHint, expanding the artist into its cache rows
     * and optionally deleting the artist row by its positive id after them.
     */
    private int addArtistOperations(ArrayList<ContentProviderOperation> ops, int index, ArtistInfo item) {
        Cursor cursor = null;
        try {
            SearchHint hint = CachelistLoader.createArtistHint(context, setting, item);
            cursor = context.getContentResolver().query(PlayOrderContentProvider.CACHE_INDEX_URI, null, hint.where, hint.whereArgs.toArray(new String[0]), hint.sortOrder);
            if(cursor != null && cursor.moveToFirst()){
                do {
                    Cache cache = new Cache().fromCursor(cursor);
                    RecyclerItem t = new RecyclerItem(cache);
                    index = addCacheOperation(ops, index, t);
                } while (cursor.moveToNext());
            }
            if(deleteFile && item.id > 0){
                ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(PlayOrderContentProvider.ARTIST_URI, item.id)).build());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return index;
    }

    /**
     * Chooses the operation from the scheme of the cache URI. For a streaming URI the row is
     * deleted with deleteFile, otherwise its f_filepath is set to null, and the local file is
     * removed at once. For any other URI the row is deleted when deleteFile is set or its file
     * path is null or points to no existing file. Example: deleteFile false and an existing local
     * path adds no operation.
     */
    private int addCacheOperation(ArrayList<ContentProviderOperation> ops, int index, RecyclerItem item){
        Cache cache = (Cache) item.getData();
        Uri uri = Uri.parse(cache.getUri());
        boolean isStreamingCache = StreamCacheClient.isStreamScheme(uri.getScheme());

        if (isStreamingCache) {
            if (deleteFile) {
                ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(PlayOrderContentProvider.CACHE_INDEX_URI, cache.getId())).build());
            } else {
                ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(PlayOrderContentProvider.CACHE_INDEX_URI, cache.getId()))
                        .withValue("f_filepath", null).build());
            }
            // The file is removed here on the worker thread, before the batch that changes its row
            // is applied.
            if (cache.getFilePath() != null) {
                File f = new File(cache.getFilePath());
                if (f.exists()) {
                    f.delete();
                }
            }
        } else {
            // Without deleteFile, a local row whose file still exists is kept untouched.
            if (deleteFile || cache.getFilePath() == null || !(new File(cache.getFilePath()).exists())) {
                ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(PlayOrderContentProvider.CACHE_INDEX_URI, cache.getId())).build());
            }
        }

        return index;
    }
}
