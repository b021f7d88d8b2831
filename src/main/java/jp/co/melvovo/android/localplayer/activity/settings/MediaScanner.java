/*
 * Syncs the cache index with the device's music library in the background. Each MediaStore audio
 * row marked as music is matched to an index row by its file URI. A matched row has its path, size
 * and modified time refreshed; an unmatched one is inserted. Either way,
 * CacheIndexHelper.updateCache receives the album and artist. A delete then removes "file"-storage
 * rows this scan did not stamp. A second pass over indexed rows with a path sets missing files'
 * paths to null and fills unknown album art with the row's URI. All index writes go in one
 * applyBatch, after which an UpdateCacheEvent with scanned set is posted.
 */
package jp.co.melvovo.android.localplayer.activity.settings;

import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.provider.MediaStore;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.fragment.cachelist.UpdateCacheEvent;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.Cache;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

public class MediaScanner extends AsyncTask<Void, Integer, Void> {
    /** Logger */
    private static final String logTag = MediaScanner.class.getSimpleName();

    private ProgressDialog progressDialog;
    private CacheIndexHelper cacheIndexHelper = new CacheIndexHelper();
    private Context context;

    public MediaScanner(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.msg_add_to_playorder));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // A single timestamp for the whole scan. Every updated or inserted row gets f_modified =
        // now, and the later delete removes "file" rows with f_modified < now. For example, a row
        // stamped at now-1000 whose track no longer appears in MediaStore is deleted, while a row
        // stamped now is kept.
        long now = System.currentTimeMillis();

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    null,
                    MediaStore.Audio.Media.IS_MUSIC + " = 1",
                    null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    String data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    String mime = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE));
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    int track = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.TRACK));
                    long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));

                    // Rows with an unknown DATA path are skipped. Their index rows are not
                    // stamped, so any that are stored as "file" fall to the stale-row delete.
                    if (!MiscUtils.isUnknown(data)) {
                        String fileUri = Uri.fromFile(new File(data)).toString();

                        // 既存のレコードを探して取得する
                        int findId = findPlayOrderId(fileUri);
                        if (findId != -1) { // found
                            operations.add(ContentProviderOperation
                                    .newUpdate(ContentUris.withAppendedId(PlayOrderContentProvider.CACHE_INDEX_URI, findId))
                                    .withValue("f_filepath", data)
                                    .withValue("f_filesize", new File(data).length())
                                    .withValue("f_modified", now)
                                    .build());

                            Cache cache = new Cache();
                            cache.setUri(fileUri);
                            cache.setAlbum(album);
                            cache.setArtist(artist);
                            // updateCache runs immediately, not inside the batch, so its effect
                            // stays even if applyBatch later fails.
                            CacheIndexHelper.updateCache(context, cache);
                        } else { // not found、新規レコード
                            operations.add(ContentProviderOperation
                                    .newInsert(PlayOrderContentProvider.CACHE_INDEX_URI)
                                    .withValue("f_uri", fileUri)
                                    .withValue("f_title", title)
                                    .withValue("f_album", MiscUtils.trimKnownOrNull(album))
                                    .withValue("f_artist", MiscUtils.trimKnownOrNull(artist))
                                    .withValue("f_mime", mime)
                                    .withValue("f_track", track)
                                    .withValue("f_filepath", data)
                                    .withValue("f_filesize", new File(data).length())
                                    .withValue("f_duration", duration)
                                    .withValue("f_storage", cacheIndexHelper.getStorage(fileUri))
                                    .withValue("f_modified", now)
                                    .build());

                            Cache cache = new Cache();
                            cache.setUri(fileUri);
                            cache.setAlbum(album);
                            cache.setArtist(artist);
                            CacheIndexHelper.updateCache(context, cache);
                        }
                    }
                }
            }

            // Added after every update and insert, so rows touched in this scan already carry
            // f_modified = now when the delete runs and survive the "<" test.
            operations
                    .add(ContentProviderOperation
                            .newDelete(PlayOrderContentProvider.CACHE_INDEX_URI)
                            .withSelection(
                                    "f_modified < ? AND f_storage = ?",
                                    new String[] {
                                            String.valueOf(now),
                                            "file"
                                    }).build());

            // Closes the MediaStore cursor before the variable is reused. The finally block then
            // closes whichever cursor is open, including this one if an exception came earlier.
            if (cursor != null) {
                cursor.close();
            }
            // Runs before applyBatch, so it sees the index as it was before this scan's queued
            // inserts, updates and delete.
            cursor = context.getContentResolver().query(
                    PlayOrderContentProvider.CACHE_INDEX_URI,
                    new String[] {
                            "_id", "f_uri", "f_album",
                            "f_artist", "f_albumart",
                            "f_filepath"
                    },
                    "f_filepath NOT NULL", null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    Cache cache = new Cache();
                    cache.setUri(cursor.getString(1));
                    cache.setAlbum(cursor.getString(2));
                    cache.setArtist(cursor.getString(3));
                    cache.setAlbumArt(cursor.getString(4));
                    String filepath = cursor.getString(5);

                    // 存在しないファイル
                    if (MiscUtils.isUnknown(filepath)
                            || !new File(filepath).exists()) {
                        // The row is kept and only its path is set to null, so the entry stays in
                        // the index without a local file.
                        operations.add(ContentProviderOperation
                                .newUpdate(ContentUris.withAppendedId(PlayOrderContentProvider.CACHE_INDEX_URI, id))
                                .withValue("f_filepath", null)
                                .build());
                    }
                    // Unknown album art falls back to the track's own URI before the cache entry
                    // is updated.
                    if (MiscUtils.isUnknown(cache.getAlbumArt())) {
                        cache.setAlbumArt(cache.getUri());
                    }
                    CacheIndexHelper.updateCache(context, cache);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The stale-row delete is always queued, so whenever the code gets here the batch runs. A
        // thrown exception is only printed; the event is not posted, and the dialog still closes
        // in onPostExecute.
        if (operations.size() > 0) {
            try {
                context.getContentResolver().applyBatch(
                        "jp.co.melvovo.android.localplayer.free.playorder", operations);
                LogUtil.log(logTag, "notifyChange cache index");
                UpdateCacheEvent event = new UpdateCacheEvent();
                event.setScanned(true);
                EventBus.getDefault().post(event);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Runs on the main thread once the background scan has returned.
        progressDialog.dismiss();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * Returns the _id of an index row whose f_uri equals the given URI, or -1 when none is found
     * or the query returns null. A limit=1 query parameter is appended to the provider URI, and
     * only the first row is read.
     */
    private int findPlayOrderId(String uri) {
        Cursor cursor = null;
        try {
            Uri limit = PlayOrderContentProvider.CACHE_INDEX_URI.buildUpon().appendQueryParameter("limit", "1").build();
            cursor = context.getContentResolver().query(limit, new String[] {
                "_id"
            }, "f_uri = ?", new String[] {
                uri
            }, null);
            if (cursor == null) {
                return -1;
            }
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }
}
