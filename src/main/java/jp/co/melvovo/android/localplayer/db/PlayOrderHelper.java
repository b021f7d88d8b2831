package jp.co.melvovo.android.localplayer.db;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheSong;
import jp.co.melvovo.android.localplayer.media.Track;

/**
 * Reads play order entries (with their ratings) through PlayOrderContentProvider.
 */
public class PlayOrderHelper {

  /**
   * The entry being played (the one whose f_state is not 0); null when there is none.
   */
  public static Track getCurrentTrack(Context context) {
    return findTrack(context, PlayOrderContentProvider.RATING_ORDER_URI, "f_state != 0", null);
  }

  /**
   * The entry with this play order id; null when there is none.
   */
  public static Track getTrack(Context context, long id) {
    return findTrack(context,
        ContentUris.withAppendedId(PlayOrderContentProvider.RATING_ORDER_URI, id), null, null);
  }

  /**
   * The first entry with this URI; null when there is none.
   */
  public static Track getTrack(Context context, String uri) {
    return findTrack(context, PlayOrderContentProvider.RATING_ORDER_URI, "f_uri = ?",
        new String[] {uri});
  }

  /**
   * Every entry, in play order.
   */
  public static List<Track> getTracks(Context context) {
    List<Track> tracks = new ArrayList<Track>();
    Cursor cursor = context.getContentResolver().query(PlayOrderContentProvider.RATING_ORDER_URI,
        null, null, null, "f_index,_id");
    if (cursor != null) {
      while (cursor.moveToNext()) {
        tracks.add(readTrack(cursor));
      }
      cursor.close();
    }
    return tracks;
  }

  private static Track findTrack(Context context, Uri uri, String where, String[] args) {
    Cursor cursor = context.getContentResolver().query(uri, null, where, args, "f_index,_id");
    try {
      if (cursor == null || !cursor.moveToFirst()) {
        return null;
      }
      return readTrack(cursor);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  private static Track readTrack(Cursor cursor) {
    Track track = new Track();
    track.setId(cursor.getLong(cursor.getColumnIndex("_id")));
    track.setUri(cursor.getString(cursor.getColumnIndex("f_uri")));
    track.setTitle(cursor.getString(cursor.getColumnIndex("f_title")));
    track.setArtist(cursor.getString(cursor.getColumnIndex("f_artist")));
    track.setAlbum(cursor.getString(cursor.getColumnIndex("f_album")));
    track.setAlbumArt(cursor.getString(cursor.getColumnIndex("f_albumart")));
    track.setMimeType(cursor.getString(cursor.getColumnIndex("f_mime")));
    track.setDuration(cursor.getLong(cursor.getColumnIndex("f_duration")));
    track.setSize(cursor.getLong(cursor.getColumnIndex("f_filesize")));
    track.setTrackNo(cursor.getInt(cursor.getColumnIndex("f_track")));
    track.setPlayState(cursor.getInt(cursor.getColumnIndex("f_state")));
    track.setRating(cursor.getFloat(cursor.getColumnIndex("f_rating")));
    return track;
  }

  /**
   * Adds the insert of an Ampache song into tb_ampache_song (one row per server id and song id)
   * to the batch; the trigger gives its stream URI a rating row.
   */
  public static void addSongOperation(Context context, ArrayList<ContentProviderOperation> ops,
      String dbId, AmpacheSong song) {
    ops.add(ContentProviderOperation.newInsert(PlayOrderContentProvider.AMPACHE_SONG_URI)
        .withValue("f_id", song.id)
        .withValue("f_name", song.title)
        .withValue("f_artist", song.artist)
        .withValue("f_album", song.album)
        .withValue("f_art", song.art)
        .withValue("f_duration", song.time)
        .withValue("f_album_id", song.albumId)
        .withValue("f_artist_id", song.artistId)
        .withValue("f_track", song.track)
        .withValue("f_dbid", dbId)
        .withValue("f_uri", song.getUri())
        .build());
  }
}
