/*
 * Rewrites one playlist's entries in the playlist-item table as a single batch sent through the
 * content resolver: one delete of the old rows, then one numbered insert per track.
 */
package jp.co.melvovo.android.localplayer.db;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.util.ArrayList;

import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.db.provider.PlaylistContentProvider;

/**
 * Writes the app's playlists through PlaylistContentProvider.
 */
public class PlaylistHelper {

  /**
   * Replaces the entries of a playlist with the tracks of the items, in their order, in one
   * transaction. Items that are not tracks are skipped.
   */
  public static void updatePlaylist(Context context, long playlistId, RecyclerItem[] items) {
    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
    // The delete comes first in the batch so that the inserts rebuild the list from empty; without
    // it the old entries would stay beside the new ones.
    operations.add(ContentProviderOperation.newDelete(PlaylistContentProvider.playlistItemUri)
        .withSelection("f_playlist_id = ?", new String[] {String.valueOf(playlistId)}).build());
    // f_index counts only the inserted tracks, so skipped items leave no gaps. For items track,
    // header, track the two tracks get 0 and 1.
    int index = 0;
    for (RecyclerItem item : items) {
      if (item.getData() instanceof ITrack) {
        ITrack track = (ITrack) item.getData();
        operations.add(ContentProviderOperation.newInsert(PlaylistContentProvider.playlistItemUri)
            .withValue("f_playlist_id", playlistId)
            .withValue("f_index", index++)
            .withValue("f_uri", track.getUri())
            .withValue("f_title", track.getTitle())
            .withValue("f_artist", track.getArtist())
            .withValue("f_album", track.getAlbum())
            .withValue("f_albumart", track.getAlbumArt())
            .withValue("f_mime", track.getMimeType())
            .withValue("f_duration", track.getDuration())
            .build());
      }
    }
    // A failure of the batch is printed and not rethrown, so the method returns normally either
    // way and callers get no signal.
    try {
      context.getContentResolver().applyBatch(
          PlaylistContentProvider.playlistItemUri.getAuthority(), operations);
    } catch (RemoteException e) {
      e.printStackTrace();
    } catch (OperationApplicationException e) {
      e.printStackTrace();
    }
  }
}
