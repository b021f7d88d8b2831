/*
 * Deletes a batch of rows in the background while a non-cancelable spinner blocks the screen. The
 * batch may include whole playlists, playlist files on disk, or tracks of the playlist held in
 * item. onPreExecute shows the dialog, and doInBackground passes the targets to deleteItems, which
 * returns an error message or null. onPostExecute hands that value to showResult, which dismisses
 * the dialog and shows a toast.
 */
package jp.co.melvovo.android.localplayer.fragment.playlist;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.PlaylistViewItem;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.db.provider.PlaylistContentProvider;
import jp.co.melvovo.android.localplayer.free.R;

public class DeletePlaylistTask extends AsyncTask {
    private static final String TAG = DeletePlaylistTask.class.getSimpleName();

    private Context context;
    private ProgressDialog progressDialog;
    /**
     * The playlist the user is viewing. It is used only to decide how track (MediaMetaInfo)
     * targets are removed, not as a deletion target itself.
     */
    private RecyclerItem item;

    public DeletePlaylistTask(Context context, RecyclerItem item) {
        this.context = context;
        this.item = item;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.msg_deleting_items));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the dialog stays until showResult dismisses it after the work ends.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return deleteItems((RecyclerItem[]) objects);
    }

    @Override
    protected void onPostExecute(Object result) {
        showResult((String) result);
    }

    /**
     * Handles targets in order. The first exception stops the loop, leaving later targets
     * untouched, and its message is returned. A null return means every target was processed.
     */
    protected String deleteItems(RecyclerItem... targets) {
        String errorString = null;
        try {
            for (RecyclerItem target : targets) {
                if(target.getData() instanceof PlaylistViewItem) {
                    PlaylistViewItem playlist = (PlaylistViewItem) target.getData();
                    // The members are removed before the playlist row, both keyed by the playlist
                    // id.
                    if(playlist.isAudioStore()) {
                        // デバイスプレイリスト
                        // 実際の音楽ファイルは削除されません
                        context.getContentResolver().delete(
                                MediaStore.Audio.Playlists.Members.getContentUri("external", playlist.getId()),
                                null, null);
                        context.getContentResolver().delete(
                                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                                MediaStore.Audio.Playlists._ID + " = ?",
                                new String[] {
                                        String.valueOf(playlist.getId())
                                });
                    } else {
                        // アプリケーションプレイリスト
                        context.getContentResolver().delete(
                                ContentUris.withAppendedId(PlaylistContentProvider.playlistUri, playlist.getId()), null, null);
                        // App playlists are stored as a playlist row plus item rows linked by
                        // f_playlist_id. Both are removed by the same id.
                        context.getContentResolver().delete(
                                PlaylistContentProvider.playlistItemUri, "f_playlist_id = ?",
                                new String[] { String.valueOf(playlist.getId()) });
                    }
                } else if(target.getData() instanceof FileViewItem) {
                    FileViewItem fileItem = (FileViewItem) target.getData();
                    File fileTarget = (File) fileItem.getData();
                    // A file that does not exist is skipped without error; one that cannot be
                    // deleted ends the loop with an error.
                    if(fileTarget != null && fileTarget.exists() && !fileTarget.delete()) {
                        throw new IOException("cannot delete " + fileTarget);
                    }
                } else if(target.getData() instanceof MediaMetaInfo) {
                    // プレイリスト内のアイテムのみ削除します
                    if (!(item.getData() instanceof FileViewItem) && item.getData() instanceof PlaylistViewItem) {
                        PlaylistViewItem playlist = (PlaylistViewItem) item.getData();
                        if (playlist.isAudioStore()) {
                            MediaMetaInfo metaInfo = (MediaMetaInfo) target.getData();
                            // For device playlists the track's id is matched against the member
                            // _ID within that playlist's members table.
                            context.getContentResolver().delete(
                                    MediaStore.Audio.Playlists.Members.getContentUri("external", playlist.getId()),
                                    MediaStore.Audio.Playlists.Members._ID + " = ?",
                                    new String[]{
                                            String.valueOf(metaInfo.getId())
                                    });
                        } else {
                            MediaMetaInfo metaInfo = (MediaMetaInfo) target.getData();
                            //元データは削除せずテーブルから該当レコードを削除する
                            context.getContentResolver().delete(
                                    ContentUris.withAppendedId(PlaylistContentProvider.playlistItemUri, metaInfo.getId()),
                                    null,
                                    null);
                        }
                    }
                }
            }
        } catch(Exception e) {
            // The exception is logged and its message becomes the result, which showResult
            // displays instead of the success text.
            e.printStackTrace();
            errorString = e.getMessage();
        }
        return errorString;
    }

    protected void showResult(String errorString) {
        // Dismissing here pairs with the show in onPreExecute. It must happen on the main thread,
        // which onPostExecute provides.
        progressDialog.dismiss();

        if (errorString != null) {
            Toast.makeText(context, errorString, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, context.getString(R.string.msg_delete_successful), Toast.LENGTH_SHORT).show();
        }
    }

}
