/*
 * Clears the stream cache and prunes cache-index rows in the background, behind a spinner that
 * cannot be cancelled. doInBackground stops the media server and clears its cache. It then walks
 * every index row that has a file path: streamed entries have their file deleted and their path
 * set to null, and local tracks whose file is missing have their row deleted. All row changes go
 * to the provider in one applyBatch, followed by an UpdateCacheEvent on the EventBus. The returned
 * string decides which toast onPostExecute shows.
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
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.fragment.cachelist.UpdateCacheEvent;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.net.StreamCacheClient;
import jp.co.melvovo.android.localplayer.net.StreamMediaServer;
import jp.co.melvovo.android.localplayer.util.LogUtil;

public class DeleteCacheFileTask extends AsyncTask<Void, Void, String> {
    /** Logger */
    private static final String logTag = DeleteCacheFileTask.class.getSimpleName();

    private ProgressDialog progressDialog;
    private Context context;

    public DeleteCacheFileTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.msg_deleting_cache));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected String doInBackground(Void... params) {
        StreamMediaServer.stop(context);
        StreamMediaServer.clearCache(context);

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(PlayOrderContentProvider.CACHE_INDEX_URI,
                    new String[] {
                            "_id",
                            "f_uri",
                            "f_filepath",
                    },
                    "f_filepath IS NOT NULL", null, null);
            // A null cursor leaves the operation list empty, so the task skips the batch and
            // reports success.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    String uri = cursor.getString(1);
                    String filepath = cursor.getString(2);

                    String scheme = Uri.parse(uri).getScheme();
                    // Streamed entries keep their index row but lose the path. Anything else is
                    // treated as a local track and left alone unless its file is gone.
                    if (StreamCacheClient.isStreamScheme(scheme)) {
                        // http or https or stream
                        operations.add(ContentProviderOperation
                                .newUpdate(ContentUris.withAppendedId(PlayOrderContentProvider.CACHE_INDEX_URI, id))
                                .withValue("f_filepath", null).build());
                        // The file is deleted immediately and the result is not checked. This
                        // happens even if the batch below later fails, so the row could still
                        // point at a deleted file.
                        File file = new File(filepath);
                        if (file.exists()) {
                            file.delete();
                        }
                    } else {
                        // it's tracks, fileはデータとして残す
                        if (!new File(filepath).exists()) {
                            operations.add(ContentProviderOperation
                                    .newDelete(ContentUris.withAppendedId(PlayOrderContentProvider.CACHE_INDEX_URI, id))
                                    .build());
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // With no changed rows there is no batch and no event, and the success toast is shown.
        if (operations.size() > 0) {
            try {
                // The operations run in list order against the provider registered under this
                // authority. If the batch throws, the failure message is returned and no event is
                // posted.
                context.getContentResolver().applyBatch(
                        "jp.co.melvovo.android.localplayer.free.playorder", operations);
                LogUtil.log(logTag, "notifyChange cache index");
                UpdateCacheEvent event = new UpdateCacheEvent();
                event.setUpdated(true);
                EventBus.getDefault().post(event);
            } catch (RemoteException e) {
                e.printStackTrace();
                return context.getString(R.string.msg_delete_failed);
            } catch (OperationApplicationException e) {
                e.printStackTrace();
                return context.getString(R.string.msg_delete_failed);
            }
        }

        // Null on success; otherwise the failure message that onPostExecute shows instead of the
        // success toast.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        progressDialog.dismiss();
        // Runs on the main thread after the background work. The dialog is dismissed, then either
        // the failure message or the success message is toasted.
        Toast.makeText(context, result != null ? result : context.getString(R.string.msg_delete_successful), Toast.LENGTH_SHORT).show();
    }
}
