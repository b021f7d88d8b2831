package jp.co.melvovo.android.localplayer.db;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.media.Cache;

/**
 * Reads and writes the cache index, lyrics, album and artist art and the ratings through
 * PlayOrderContentProvider.
 */
public class CacheIndexHelper {

  /**
   * The storage a URI lives on: its scheme, e.g. "file" for a local file.
   */
  public String getStorage(String uri) {
    return Uri.parse(uri).getScheme();
  }

  /**
   * The cache index row of a URI, with its rating; null when the URI is not indexed.
   */
  public static Cache getCache(Context context, String uri) {
    Cursor cursor = context.getContentResolver().query(PlayOrderContentProvider.RATING_INDEX_URI,
        null, "f_uri = ?", new String[] {uri}, null);
    try {
      if (cursor != null && cursor.moveToFirst()) {
        return new Cache().fromCursor(cursor);
      }
      return null;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Adds to the batch the insert of a track into the cache index.
   */
  public static void addInsertOperation(Context context, ITrack track,
      ArrayList<ContentProviderOperation> operations) {
    Uri uri = Uri.parse(track.getUri());
    operations.add(ContentProviderOperation.newInsert(PlayOrderContentProvider.CACHE_INDEX_URI)
        .withValue("f_uri", track.getUri())
        .withValue("f_title", track.getTitle())
        .withValue("f_album", track.getAlbum())
        .withValue("f_artist", track.getArtist())
        .withValue("f_albumart", track.getAlbumArt())
        .withValue("f_mime", track.getMimeType())
        .withValue("f_duration", track.getDuration())
        .withValue("f_filepath", "file".equals(uri.getScheme()) ? uri.getPath() : null)
        .withValue("f_storage", uri.getScheme())
        .withValue("f_modified", System.currentTimeMillis())
        .build());
  }

  /**
   * Keeps the album and artist rows of a cache entry: creates the ones missing and sets their art
   * when the entry has some.
   */
  public static void updateCache(Context context, Cache cache) {
    if (cache.getAlbum() != null) {
      String where = cache.getArtist() != null ? "f_album = ? AND f_artist = ?"
          : "f_album = ? AND f_artist IS NULL";
      String[] args = cache.getArtist() != null ? new String[] {cache.getAlbum(), cache.getArtist()}
          : new String[] {cache.getAlbum()};
      ContentValues values = new ContentValues();
      values.put("f_album", cache.getAlbum());
      values.put("f_artist", cache.getArtist());
      upsert(context, PlayOrderContentProvider.ALBUM_URI, values, "f_album_art",
          cache.getAlbumArt(), where, args);
    }
    if (cache.getArtist() != null) {
      ContentValues values = new ContentValues();
      values.put("f_artist", cache.getArtist());
      upsert(context, PlayOrderContentProvider.ARTIST_URI, values, "f_artist_art",
          cache.getAlbumArt(), "f_artist = ?", new String[] {cache.getArtist()});
    }
  }

  private static void upsert(Context context, Uri table, ContentValues values, String artColumn,
      String art, String where, String[] args) {
    if (art != null) {
      values.put(artColumn, art);
    }
    if (getCount(context, table, where, args) == 0) {
      context.getContentResolver().insert(table, values);
    } else if (art != null) {
      ContentValues update = new ContentValues();
      update.put(artColumn, art);
      context.getContentResolver().update(table, update, where, args);
    }
  }

  /**
   * The number of rows of a provider URI that match the selection.
   */
  public static int getCount(Context context, Uri uri, String selection, String[] selectionArgs) {
    Cursor cursor = context.getContentResolver().query(uri, new String[] {"count(*)"}, selection,
        selectionArgs, null);
    try {
      return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : 0;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * The stored lyrics of a URI; null when none are stored.
   */
  public static String getLyrics(Context context, String uri) {
    return getString(context, PlayOrderContentProvider.LYRICS_URI, "f_lyrics", "f_uri = ?",
        new String[] {uri});
  }

  /**
   * Stores the lyrics of a URI, replacing any stored before.
   */
  public static void saveLyrics(Context context, String uri, String lyrics) {
    ContentValues values = new ContentValues();
    values.put("f_lyrics", lyrics);
    if (context.getContentResolver().update(PlayOrderContentProvider.LYRICS_URI, values,
        "f_uri = ?", new String[] {uri}) == 0) {
      values.put("f_uri", uri);
      context.getContentResolver().insert(PlayOrderContentProvider.LYRICS_URI, values);
    }
  }

  public static float getTrackRating(Context context, String uri) {
    return getRating(context, PlayOrderContentProvider.RATING_URI, "f_rating_uri = ?",
        new String[] {uri});
  }

  public static float getAlbumRating(Context context, String album, String artist) {
    return getRating(context, PlayOrderContentProvider.ALBUM_RATING_URI,
        "f_rating_album = ? AND f_rating_artist = ?", new String[] {album, artist});
  }

  public static float getArtistRating(Context context, String artist) {
    return getRating(context, PlayOrderContentProvider.ARTIST_RATING_URI, "f_rating_artist = ?",
        new String[] {artist});
  }

  private static float getRating(Context context, Uri uri, String where, String[] args) {
    String rating = getString(context, uri, "f_rating", where, args);
    return rating != null ? Float.parseFloat(rating) : 0;
  }

  private static String getString(Context context, Uri uri, String column, String where,
      String[] args) {
    Cursor cursor = context.getContentResolver().query(uri, new String[] {column}, where, args,
        null);
    try {
      return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }
}
