/*
 * Exposes one SQLite database, opened lazily through PlayOrderSQLiteOpenHelper, as a content
 * provider whose URIs name either a whole table or one row of it. onCreate builds the UriMatcher
 * that turns each path into an integer code. query, insert, update and delete each switch on that
 * code to pick a table, a joined view or a row filter. Query alone also serves read-only views
 * that left-join track, album and artist rows with their rating tables. Writes notify observers of
 * the incoming URI when they report a change, and applyBatch runs a batch of writes inside one
 * database transaction.
 */
package jp.co.melvovo.android.localplayer.db.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;

import jp.co.melvovo.android.localplayer.db.PlayOrderSQLiteOpenHelper;

/**
 * Codes registered in onCreate come in pairs: an even code for a path naming a whole table or
 * view, and the next odd code for the same path followed by a numeric id. Every switch below
 * depends on that numbering, so a new path needs a new pair in onCreate and a branch in each
 * method that should serve it.
 */
public class PlayOrderContentProvider extends ContentProvider {
  /**
   * Public URIs for callers; their authority and path segments must stay identical to the strings
   * registered in onCreate, or uriMatcher returns NO_MATCH and query throws while the write
   * methods do nothing.
   */
  public static final Uri PLAYORDER_URI = Uri.parse("content://jp.co.melvovo.android.localplayer.free.playorder/tb_playorder");
  public static final Uri CACHE_INDEX_URI = Uri.parse("content://jp.co.melvovo.android.localplayer.free.playorder/tb_cacheindex");
  public static final Uri LYRICS_URI = Uri.parse("content://jp.co.melvovo.android.localplayer.free.playorder/tb_lyrics");
  public static final Uri ALBUM_URI = Uri.parse("content://jp.co.melvovo.android.localplayer.free.playorder/tb_album");
  public static final Uri ARTIST_URI = Uri.parse("content://jp.co.melvovo.android.localplayer.free.playorder/tb_artist");
  public static final Uri RATING_URI = Uri.parse("content://jp.co.melvovo.android.localplayer.free.playorder/tb_rating");
  /**
   * RatingIndex and RatingOrder name joined views rather than tables; only query has branches for
   * them, so insert, update and delete on these URIs fall to their default branches.
   */
  public static final Uri RATING_INDEX_URI = Uri.parse("content://jp.co.melvovo.android.localplayer.free.playorder/RatingIndex");
  public static final Uri RATING_ORDER_URI = Uri.parse("content://jp.co.melvovo.android.localplayer.free.playorder/RatingOrder");

  /**
   * Album and artist ratings sit in their own tables; the AlbumRatingIndex and ArtistRatingIndex
   * URIs below are query-only joins of tb_album or tb_artist with them.
   */
  public static final Uri ALBUM_RATING_URI = Uri.parse("content://jp.co.melvovo.android.localplayer.free.playorder/tb_album_rating");
  public static final Uri ALBUM_RATING_INDEX_URI = Uri.parse("content://jp.co.melvovo.android.localplayer.free.playorder/AlbumRatingIndex");
  public static final Uri ARTIST_RATING_URI = Uri.parse("content://jp.co.melvovo.android.localplayer.free.playorder/tb_artist_rating");
  public static final Uri ARTIST_RATING_INDEX_URI = Uri.parse("content://jp.co.melvovo.android.localplayer.free.playorder/ArtistRatingIndex");
  
  /**
   * The Ampache URIs are plain tables for writes, but querying their collection paths joins them
   * with the rating tables, while the single-row album and artist paths read the bare table.
   */
  public static final Uri AMPACHE_ALBUM_URI = Uri.parse("content://jp.co.melvovo.android.localplayer.free.playorder/tb_ampache_album");
  public static final Uri AMPACHE_ARTIST_URI = Uri.parse("content://jp.co.melvovo.android.localplayer.free.playorder/tb_ampache_artist");
  public static final Uri AMPACHE_SONG_URI = Uri.parse("content://jp.co.melvovo.android.localplayer.free.playorder/tb_ampache_song");
  
  /**
   * Created on first use by getOpenHelper, not in onCreate, so opening the database waits until
   * the first request; always read it through that method.
   */
  private PlayOrderSQLiteOpenHelper openHelper = null;
  /**
   * Filled once in onCreate and only read afterwards; maps each path to the codes used in every
   * switch.
   */
  private UriMatcher uriMatcher = null;

  @Override
  public boolean onCreate() {
    // NO_MATCH makes match return -1 for any path not added below, which every switch sends to its
    // default branch. The '#' wildcard accepts only a run of digits, so an odd code means
    // getLastPathSegment is numeric; for example tb_lyrics/7 gives 5 while tb_lyrics/abc gives -1.
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    uriMatcher.addURI("jp.co.melvovo.android.localplayer.free.playorder", "tb_playorder", 0);
    uriMatcher.addURI("jp.co.melvovo.android.localplayer.free.playorder", "tb_playorder/#", 1);
    uriMatcher.addURI("jp.co.melvovo.android.localplayer.free.playorder", "tb_cacheindex", 2);
    uriMatcher.addURI("jp.co.melvovo.android.localplayer.free.playorder", "tb_cacheindex/#", 3);
    uriMatcher.addURI("jp.co.melvovo.android.localplayer.free.playorder", "tb_lyrics", 4);
    uriMatcher.addURI("jp.co.melvovo.android.localplayer.free.playorder", "tb_lyrics/#", 5);
    uriMatcher.addURI("jp.co.melvovo.android.localplayer.free.playorder", "tb_album", 6);
    uriMatcher.addURI("jp.co.melvovo.android.localplayer.free.playorder", "tb_album/#", 7);
    uriMatcher.addURI("jp.co.melvovo.android.localplayer.free.playorder", "tb_artist", 8);
    uriMatcher.addURI("jp.co.melvovo.android.localplayer.free.playorder", "tb_artist/#", 9);
    uriMatcher.addURI("jp.co.melvovo.android.localplayer.free.playorder", "tb_rating", 10);
    uriMatcher.addURI("jp.co.melvovo.android.localplayer.free.playorder", "tb_rating/#", 11);
    uriMatcher.addURI("jp.co.melvovo.android.localplayer.free.playorder", "RatingIndex", 12);
    uriMatcher.addURI("jp.co.melvovo.android.localplayer.free.playorder", "RatingIndex/#", 13);
    uriMatcher.addURI("jp.co.melvovo.android.localplayer.free.playorder", "RatingOrder", 14);
    uriMatcher.addURI("jp.co.melvovo.android.localplayer.free.playorder", "RatingOrder/#", 15);
    uriMatcher.addURI("jp.co.melvovo.android.localplayer.free.playorder", "tb_album_rating", 16);
    uriMatcher.addURI("jp.co.melvovo.android.localplayer.free.playorder", "tb_album_rating/#", 17);
    uriMatcher.addURI("jp.co.melvovo.android.localplayer.free.playorder", "AlbumRatingIndex", 18);
    uriMatcher.addURI("jp.co.melvovo.android.localplayer.free.playorder", "AlbumRatingIndex/#", 19);
    uriMatcher.addURI("jp.co.melvovo.android.localplayer.free.playorder", "tb_artist_rating", 20);
    uriMatcher.addURI("jp.co.melvovo.android.localplayer.free.playorder", "tb_artist_rating/#", 21);
    uriMatcher.addURI("jp.co.melvovo.android.localplayer.free.playorder", "ArtistRatingIndex", 22);
    uriMatcher.addURI("jp.co.melvovo.android.localplayer.free.playorder", "ArtistRatingIndex/#", 23);
    uriMatcher.addURI("jp.co.melvovo.android.localplayer.free.playorder", "tb_ampache_album", 24);
    uriMatcher.addURI("jp.co.melvovo.android.localplayer.free.playorder", "tb_ampache_album/#", 25);
    uriMatcher.addURI("jp.co.melvovo.android.localplayer.free.playorder", "tb_ampache_artist", 26);
    uriMatcher.addURI("jp.co.melvovo.android.localplayer.free.playorder", "tb_ampache_artist/#", 27);
    uriMatcher.addURI("jp.co.melvovo.android.localplayer.free.playorder", "tb_ampache_song", 28);
    uriMatcher.addURI("jp.co.melvovo.android.localplayer.free.playorder", "tb_ampache_song/#", 29);
    // Returning true reports a successful start even though the database has not been opened yet.
    return true;
  }

  @Override
  public String getType(Uri uri) {
    // No MIME type is declared for any URI, so ContentResolver.getType returns null for all of
    // them.
    return null;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {

    // The builder collects the table expression and an optional row filter; when the query runs,
    // the caller's selection is combined with that filter using AND.
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

    // groupBy and having come from URI query parameters because the query signature has no slot
    // for them; a missing parameter leaves each null, meaning no GROUP BY or HAVING clause. Query
    // parameters do not affect matching, so tb_album?groupBy=f_artist still resolves to code 6.
    String groupBy = uri.getQueryParameter("groupBy") != null ? uri
        .getQueryParameter("groupBy") : null;

    String having = uri.getQueryParameter("having") != null ? uri
        .getQueryParameter("having") : null;

    // Only the presence of notify matters, so notify=false or an empty value still registers the
    // cursor for change notifications.
    boolean notify = uri.getQueryParameter("notify") != null;

    // Codes without a branch here, including -1, reach the default branch and throw, unlike the
    // write methods, which return quietly.
    switch (uriMatcher.match(uri)) {
    case 0:
      qb.setTables("tb_playorder");
      break;
    case 1:
      qb.setTables("tb_playorder");
      qb.appendWhere("_id=" + uri.getLastPathSegment());
      break;
    case 2:
        qb.setTables("tb_cacheindex");
        break;
    case 3:
        qb.setTables("tb_cacheindex");
        qb.appendWhere("_id=" + uri.getLastPathSegment());
        break;
    case 4:
        qb.setTables("tb_lyrics");
        break;
    case 5:
        qb.setTables("tb_lyrics");
        qb.appendWhere("_id=" + uri.getLastPathSegment());
        break;
    case 6:
        qb.setTables("tb_album");
        break;
    case 7:
        qb.setTables("tb_album");
        qb.appendWhere("_id=" + uri.getLastPathSegment());
        break;
    case 8:
        qb.setTables("tb_artist");
        break;
    case 9:
        qb.setTables("tb_artist");
        qb.appendWhere("_id=" + uri.getLastPathSegment());
        break;
    case 10:
        qb.setTables("tb_rating");
        break;
    case 11:
        qb.setTables("tb_rating");
        // Rating rows are addressed by f_rating_id rather than _id, and delete and update use the
        // same column for code 11, so the id in a rating URI is an f_rating_id value.
        qb.appendWhere("f_rating_id=" + uri.getLastPathSegment());
        break;
    // Every cache index row is kept even without a rating, because the left outer join fills the
    // tb_rating columns with NULL when no f_rating_uri equals its f_uri; projection and selection
    // may name columns of either table.
    case 12:
    {
      StringBuffer sb = new StringBuffer();
      sb.append("tb_cacheindex");
      sb.append(" LEFT OUTER JOIN ");
      sb.append("tb_rating");
      sb.append(" ON ");
      sb.append("tb_cacheindex.f_uri");
      sb.append(" = ");
      sb.append("tb_rating.f_rating_uri");
      qb.setTables(sb.toString());
      break;
    }
    case 13:
    {
      StringBuffer sb = new StringBuffer();
      sb.append("tb_cacheindex");
      sb.append(" LEFT OUTER JOIN ");
      sb.append("tb_rating");
      sb.append(" ON ");
      sb.append("tb_cacheindex.f_uri");
      sb.append(" = ");
      sb.append("tb_rating.f_rating_uri");
      qb.setTables(sb.toString());
      // Same join as code 12, narrowed to one row by the numeric last path segment.
      qb.appendWhere("_id=" + uri.getLastPathSegment());
      break;
    }
    // Same left join shape as RatingIndex but starting from tb_playorder, so each play order entry
    // carries its rating columns, or NULLs when it has no rating row.
    case 14:
    {
      StringBuffer sb = new StringBuffer();
      sb.append("tb_playorder");
      sb.append(" LEFT OUTER JOIN ");
      sb.append("tb_rating");
      sb.append(" ON ");
      sb.append("tb_playorder.f_uri");
      sb.append(" = ");
      sb.append("tb_rating.f_rating_uri");
      qb.setTables(sb.toString());
      break;
    }
    case 15:
    {
      StringBuffer sb = new StringBuffer();
      sb.append("tb_playorder");
      sb.append(" LEFT OUTER JOIN ");
      sb.append("tb_rating");
      sb.append(" ON ");
      sb.append("tb_playorder.f_uri");
      sb.append(" = ");
      sb.append("tb_rating.f_rating_uri");
      qb.setTables(sb.toString());
      qb.appendWhere("_id=" + uri.getLastPathSegment());
      break;
    }
    case 16:
        qb.setTables("tb_album_rating");
        break;
    case 17:
        qb.setTables("tb_album_rating");
        qb.appendWhere("f_rating_id=" + uri.getLastPathSegment());
        break;
    // An album's rating is found by matching both album name and artist, so two albums with the
    // same title by different artists keep separate ratings; the parentheses hold both conditions
    // together in the ON clause.
    case 18:
        {
          StringBuffer sb = new StringBuffer();
          sb.append("tb_album");
          sb.append(" LEFT OUTER JOIN ");
          sb.append("tb_album_rating");
          sb.append(" ON (");
          sb.append("tb_album.f_album");
          sb.append(" = ");
          sb.append("tb_album_rating.f_rating_album");
          sb.append(" AND ");
          sb.append("tb_album.f_artist");
          sb.append(" = ");
          sb.append("tb_album_rating.f_rating_artist");
          sb.append(")");
          qb.setTables(sb.toString());
          
          break;
        }
    case 19:
        {
          StringBuffer sb = new StringBuffer();
          sb.append("tb_album");
          sb.append(" LEFT OUTER JOIN ");
          sb.append("tb_album_rating");
          sb.append(" ON (");
          sb.append("tb_album.f_album");
          sb.append(" = ");
          sb.append("tb_album_rating.f_rating_album");
          sb.append(" AND ");
          sb.append("tb_album.f_artist");
          sb.append(" = ");
          sb.append("tb_album_rating.f_rating_artist");
          sb.append(")");
          qb.setTables(sb.toString());
          qb.appendWhere("_id=" + uri.getLastPathSegment());
          break;
        }
    case 20:
      qb.setTables("tb_artist_rating");
      break;
    case 21:
      qb.setTables("tb_artist_rating");
      qb.appendWhere("f_rating_id=" + uri.getLastPathSegment());
      break;
    // Artists match their ratings on the artist value alone, so each artist name has at most one
    // rating group.
    case 22:
        {
          StringBuffer sb = new StringBuffer();
          sb.append("tb_artist");
          sb.append(" LEFT OUTER JOIN ");
          sb.append("tb_artist_rating");
          sb.append(" ON ");
          sb.append("tb_artist.f_artist");
          sb.append(" = ");
          sb.append("tb_artist_rating.f_rating_artist");
          qb.setTables(sb.toString());
          
          break;
        }
    case 23:
        {
          StringBuffer sb = new StringBuffer();
          sb.append("tb_artist");
          sb.append(" LEFT OUTER JOIN ");
          sb.append("tb_artist_rating");
          sb.append(" ON ");
          sb.append("tb_artist.f_artist");
          sb.append(" = ");
          sb.append("tb_artist_rating.f_rating_artist");
          qb.setTables(sb.toString());
          qb.appendWhere("_id=" + uri.getLastPathSegment());
          break;
        }
    // Ampache albums join tb_album_rating on f_name and f_artist, so they share a rating with any
    // local album that has the same album and artist values.
    case 24:
      {
        StringBuffer sb = new StringBuffer();
        sb.append("tb_ampache_album");
        sb.append(" LEFT OUTER JOIN ");
        sb.append("tb_album_rating");
        sb.append(" ON (");
        sb.append("tb_ampache_album.f_name");
        sb.append(" = ");
        sb.append("tb_album_rating.f_rating_album");
        sb.append(" AND ");
        sb.append("tb_ampache_album.f_artist");
        sb.append(" = ");
        sb.append("tb_album_rating.f_rating_artist");
        sb.append(")");
        qb.setTables(sb.toString());
        
        break;
      }
  // Unlike code 24, the single-row Ampache album path reads tb_ampache_album alone, so its cursor
  // has no rating columns.
  case 25:
      {
        qb.setTables("tb_ampache_album");
        qb.appendWhere("_id=" + uri.getLastPathSegment());
        break;
      }
  // Ampache artists share tb_artist_rating with local artists through f_name equal to
  // f_rating_artist; code 27 likewise reads the bare table.
  case 26:
    {
      StringBuffer sb = new StringBuffer();
      sb.append("tb_ampache_artist");
      sb.append(" LEFT OUTER JOIN ");
      sb.append("tb_artist_rating");
      sb.append(" ON ");
      sb.append("tb_ampache_artist.f_name");
      sb.append(" = ");
      sb.append("tb_artist_rating.f_rating_artist");
      qb.setTables(sb.toString());
      
      break;
    }
  case 27:
    {
      qb.setTables("tb_ampache_artist");
      qb.appendWhere("_id=" + uri.getLastPathSegment());
      break;
    }
  // Ampache songs reuse tb_rating keyed by URI, as cache index and play order rows do, so one
  // rating row can appear in all three views when the URIs are equal.
  case 28:
  {
    StringBuffer sb = new StringBuffer();
    sb.append("tb_ampache_song");
    sb.append(" LEFT OUTER JOIN ");
    sb.append("tb_rating");
    sb.append(" ON ");
    sb.append("tb_ampache_song.f_uri");
    sb.append(" = ");
    sb.append("tb_rating.f_rating_uri");
    qb.setTables(sb.toString());
    break;
  }
  case 29:
  {
    StringBuffer sb = new StringBuffer();
    sb.append("tb_ampache_song");
    sb.append(" LEFT OUTER JOIN ");
    sb.append("tb_rating");
    sb.append(" ON ");
    sb.append("tb_ampache_song.f_uri");
    sb.append(" = ");
    sb.append("tb_rating.f_rating_uri");
    qb.setTables(sb.toString());
    qb.appendWhere("_id=" + uri.getLastPathSegment());
    break;
  }
    default:
      throw new IllegalArgumentException("Unknown URI");
    }

    // Opening the database here may create or upgrade it through the helper if this is the first
    // request of any kind.
    SQLiteDatabase database = getOpenHelper().getReadableDatabase();
    Cursor cursor = qb.query(database, projection, selection, selectionArgs,
        groupBy, having, sortOrder);
    // With this, a cursor on tb_playorder also hears of a change to tb_playorder/42, since
    // notification URIs cover descendants; a cursor on RatingIndex does not hear of a change made
    // through tb_rating.
    if (notify) {
      cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
    }
    return cursor;
  }

  @Override
  public int delete(Uri uri, String where, String[] selectionArgs) {
    // count stays 0 for codes without a branch, such as the query-only join paths and unmatched
    // URIs, so such calls delete nothing, notify nobody and return 0.
    int count = 0;
    switch (uriMatcher.match(uri)) {
    case 0:
      // A null where deletes every row of the table, as SQLiteDatabase.delete treats it.
      count = getOpenHelper().getWritableDatabase().delete("tb_playorder",
          where, selectionArgs);
      break;
    case 1:
      // id is declared here and reused by the later branches because the whole switch is one
      // scope. For a row URI the caller's where and selectionArgs are ignored and the id is bound
      // as an argument, so tb_playorder/42 deletes only _id = 42.
      long id = ContentUris.parseId(uri);
      count = getOpenHelper().getWritableDatabase().delete(
          "tb_playorder", "_id = ?",
          new String[] { Long.toString(id) });
      break;
    case 2:
      count = getOpenHelper().getWritableDatabase().delete(
              "tb_cacheindex", where, selectionArgs);
      break;
    case 3:
      id = ContentUris.parseId(uri);
      count = getOpenHelper().getWritableDatabase().delete(
              "tb_cacheindex", "_id = ?",
              new String[] { Long.toString(id) });
      break;
    case 4:
      count = getOpenHelper().getWritableDatabase().delete(
              "tb_lyrics", where, selectionArgs);
      break;
    case 5:
      id = ContentUris.parseId(uri);
      count = getOpenHelper().getWritableDatabase().delete(
              "tb_lyrics", "_id = ?",
              new String[] { Long.toString(id) });
      break;
    case 6:
      count = getOpenHelper().getWritableDatabase().delete(
              "tb_album", where, selectionArgs);
      break;
    case 7:
      id = ContentUris.parseId(uri);
      count = getOpenHelper().getWritableDatabase().delete(
              "tb_album", "_id = ?",
              new String[] { Long.toString(id) });
      break;
    case 8:
      count = getOpenHelper().getWritableDatabase().delete(
              "tb_artist", where, selectionArgs);
      break;
    case 9:
      id = ContentUris.parseId(uri);
      count = getOpenHelper().getWritableDatabase().delete(
              "tb_artist", "_id = ?",
              new String[] { Long.toString(id) });
      break;
    case 10:
      count = getOpenHelper().getWritableDatabase().delete(
              "tb_rating", where, selectionArgs);
      break;
    case 11:
      // Rating rows are deleted by f_rating_id, matching how query addresses code 11.
      id = ContentUris.parseId(uri);
      count = getOpenHelper().getWritableDatabase().delete(
              "tb_rating", "f_rating_id = ?",
              new String[] { Long.toString(id) });
      break;
    case 16:
        count = getOpenHelper().getWritableDatabase().delete(
                "tb_album_rating", where, selectionArgs);
        break;
    case 17:
        id = ContentUris.parseId(uri);
        count = getOpenHelper().getWritableDatabase().delete(
                "tb_album_rating", "f_rating_id = ?",
                new String[] { Long.toString(id) });
        break;
    case 20:
        count = getOpenHelper().getWritableDatabase().delete(
                "tb_artist_rating", where, selectionArgs);
        break;
    case 21:
        id = ContentUris.parseId(uri);
        count = getOpenHelper().getWritableDatabase().delete(
                "tb_artist_rating", "f_rating_id = ?",
                new String[] { Long.toString(id) });
        break;
    // Deleting through Ampache URIs touches only the bare tables even though querying the same
    // collection URIs returns joined rows; rating rows are left in place.
    case 24:
      count = getOpenHelper().getWritableDatabase().delete(
              "tb_ampache_album", where, selectionArgs);
      break;
    case 25:
      id = ContentUris.parseId(uri);
      count = getOpenHelper().getWritableDatabase().delete(
              "tb_ampache_album", "_id = ?",
              new String[] { Long.toString(id) });
      break;
    case 26:
        count = getOpenHelper().getWritableDatabase().delete(
                "tb_ampache_artist", where, selectionArgs);
        break;
    case 27:
        id = ContentUris.parseId(uri);
        count = getOpenHelper().getWritableDatabase().delete(
                "tb_ampache_artist", "_id = ?",
                new String[] { Long.toString(id) });
        break;
    case 28:
        count = getOpenHelper().getWritableDatabase().delete(
                "tb_ampache_song", where, selectionArgs);
        break;
    case 29:
        id = ContentUris.parseId(uri);
        count = getOpenHelper().getWritableDatabase().delete(
                "tb_ampache_song", "_id = ?",
                new String[] { Long.toString(id) });
        break;
    default:
      break;
    }

    // Observers are notified only with the URI given, and only when at least one row was removed.
    if (count > 0) {
      getContext().getContentResolver().notifyChange(uri, null);
    }
    return count;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // Only collection paths with even codes accept inserts; a row URI or a join path leaves
    // itemUri null, which is returned without any notification.
    Uri itemUri = null;

    switch (uriMatcher.match(uri)) {
    case 0:
      // SQLiteDatabase.insert returns the new row id, or -1 when the row is not written; either
      // value is appended, so an unwritten row still yields a URI ending in /-1 and a
      // notification.
      long id = getOpenHelper().getWritableDatabase().insert("tb_playorder",
          null, values);
      // The returned URI is built from the table's constant, so it has the row form that resolves
      // to the odd code in query, update and delete.
      itemUri = ContentUris.withAppendedId(PLAYORDER_URI, id);
      break;
    case 2:
        id = getOpenHelper().getWritableDatabase().insert("tb_cacheindex",
                null, values);
        itemUri = ContentUris.withAppendedId(CACHE_INDEX_URI, id);
        break;
    case 4:
        id = getOpenHelper().getWritableDatabase().insert("tb_lyrics",
                null, values);
        itemUri = ContentUris.withAppendedId(LYRICS_URI, id);
        break;
    case 6:
        id = getOpenHelper().getWritableDatabase().insert("tb_album",
                null, values);
        itemUri = ContentUris.withAppendedId(ALBUM_URI, id);
        break;
    case 8:
        id = getOpenHelper().getWritableDatabase().insert("tb_artist",
                null, values);
        itemUri = ContentUris.withAppendedId(ARTIST_URI, id);
        break;
    case 10:
        // The appended id is the SQLite row id, while rating row URIs are resolved against
        // f_rating_id; the two agree only when f_rating_id is the table's integer primary key.
        id = getOpenHelper().getWritableDatabase().insert("tb_rating",
                null, values);
        itemUri = ContentUris.withAppendedId(RATING_URI, id);
        break;
    case 16:
        id = getOpenHelper().getWritableDatabase().insert("tb_album_rating",
                null, values);
        itemUri = ContentUris.withAppendedId(ALBUM_RATING_URI, id);
        break;
    case 20:
        id = getOpenHelper().getWritableDatabase().insert("tb_artist_rating",
                null, values);
        itemUri = ContentUris.withAppendedId(ARTIST_RATING_URI, id);
        break;
    case 24:
        id = getOpenHelper().getWritableDatabase().insert("tb_ampache_album",
                null, values);
        itemUri = ContentUris.withAppendedId(AMPACHE_ALBUM_URI, id);
        break;
    case 26:
        id = getOpenHelper().getWritableDatabase().insert("tb_ampache_artist",
                null, values);
        itemUri = ContentUris.withAppendedId(AMPACHE_ARTIST_URI, id);
        break;        
    case 28:
        id = getOpenHelper().getWritableDatabase().insert("tb_ampache_song",
                null, values);
        itemUri = ContentUris.withAppendedId(AMPACHE_SONG_URI, id);
        break;        
    default:
      break;
    }

    if (itemUri != null) {
      // The notification goes to the collection URI that was passed in, not to the new row URI.
      getContext().getContentResolver().notifyChange(uri, null);
    }
    return itemUri;
  }

  @Override
  public int update(Uri uri, ContentValues values, String where,
      String[] selectionArgs) {
    // As in delete, codes without a branch leave count 0 and return without notifying.
    int count = 0;
    switch (uriMatcher.match(uri)) {
    case 0:
      // A null where updates every row of the table.
      count = getOpenHelper().getWritableDatabase().update("tb_playorder",
          values, where, selectionArgs);
      break;
    case 1:
      // Row updates ignore the caller's where and selectionArgs and match only the id, so
      // tb_album/3 changes at most the rows whose _id is 3.
      long id = ContentUris.parseId(uri);

      count = getOpenHelper().getWritableDatabase().update(
          "tb_playorder", values, "_id = ?",
          new String[] { Long.toString(id) });
      break;
    case 2:
      count = getOpenHelper().getWritableDatabase().update("tb_cacheindex",
              values, where, selectionArgs);
      break;
    case 3:
      id = ContentUris.parseId(uri);

      count = getOpenHelper().getWritableDatabase().update(
              "tb_cacheindex", values, "_id = ?",
              new String[] { Long.toString(id) });
      break;
    case 4:
        count = getOpenHelper().getWritableDatabase().update("tb_lyrics",
                values, where, selectionArgs);
        break;
    case 5:
        id = ContentUris.parseId(uri);

        count = getOpenHelper().getWritableDatabase().update(
                "tb_lyrics", values, "_id = ?",
                new String[] { Long.toString(id) });
        break;
    case 6:
        count = getOpenHelper().getWritableDatabase().update("tb_album",
                values, where, selectionArgs);
        break;
    case 7:
        id = ContentUris.parseId(uri);

        count = getOpenHelper().getWritableDatabase().update(
                "tb_album", values, "_id = ?",
                new String[] { Long.toString(id) });
        break;
    case 8:
        count = getOpenHelper().getWritableDatabase().update("tb_artist",
                values, where, selectionArgs);
        break;
    case 9:
        id = ContentUris.parseId(uri);

        count = getOpenHelper().getWritableDatabase().update(
                "tb_artist", values, "_id = ?",
                new String[] { Long.toString(id) });
        break;
    case 10:
        count = getOpenHelper().getWritableDatabase().update("tb_rating",
                values, where, selectionArgs);
        break;
    case 11:
        id = ContentUris.parseId(uri);

        // Rating rows are updated by f_rating_id, consistent with query and delete for code 11.
        count = getOpenHelper().getWritableDatabase().update(
                "tb_rating", values, "f_rating_id = ?",
                new String[] { Long.toString(id) });
        break;
    case 16:
        count = getOpenHelper().getWritableDatabase().update("tb_album_rating",
                values, where, selectionArgs);
        break;
    case 17:
        id = ContentUris.parseId(uri);

        count = getOpenHelper().getWritableDatabase().update(
                "tb_album_rating", values, "f_rating_id = ?",
                new String[] { Long.toString(id) });
        break;
    case 20:
        count = getOpenHelper().getWritableDatabase().update("tb_artist_rating",
                values, where, selectionArgs);
        break;
    case 21:
        id = ContentUris.parseId(uri);

        count = getOpenHelper().getWritableDatabase().update(
                "tb_artist_rating", values, "f_rating_id = ?",
                new String[] { Long.toString(id) });
        break;
    case 24:
        count = getOpenHelper().getWritableDatabase().update("tb_ampache_album",
                values, where, selectionArgs);
        break;
    case 25:
        id = ContentUris.parseId(uri);

        count = getOpenHelper().getWritableDatabase().update(
                "tb_ampache_album", values, "_id = ?",
                new String[] { Long.toString(id) });
        break;
    case 26:
        count = getOpenHelper().getWritableDatabase().update("tb_ampache_artist",
                values, where, selectionArgs);
        break;
    case 27:
        id = ContentUris.parseId(uri);

        count = getOpenHelper().getWritableDatabase().update(
                "tb_ampache_artist", values, "_id = ?",
                new String[] { Long.toString(id) });
        break;
    case 28:
        count = getOpenHelper().getWritableDatabase().update("tb_ampache_song",
                values, where, selectionArgs);
        break;
    case 29:
        id = ContentUris.parseId(uri);

        count = getOpenHelper().getWritableDatabase().update(
                "tb_ampache_song", values, "_id = ?",
                new String[] { Long.toString(id) });
        break;
    default:
      break;
    }

    // Only the URI passed in is notified, so cursors on joined views such as RatingIndex are not
    // told when a tb_rating row changes through update.
    if (count > 0) {
      getContext().getContentResolver().notifyChange(uri, null);
    }
    return count;
  }
  
  @Override
  public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
      throws OperationApplicationException {
    // Each operation in the batch calls back into this provider's insert, update or delete, which
    // get the database from the same helper and so run inside the transaction begun here.
    ContentProviderResult[] results = null;
    SQLiteDatabase db = getOpenHelper().getWritableDatabase();
    try {
        db.beginTransaction();

        // If any operation throws, setTransactionSuccessful is skipped and endTransaction rolls
        // back every change of the batch; notifications already sent by the individual writes are
        // not withdrawn.
        results = super.applyBatch(operations);

        db.setTransactionSuccessful();
    } finally {
        db.endTransaction();
    }

    // results holds one entry per operation, in the order the operations were given.
    return results;
  }
  

  /**
   * synchronized so that calls arriving together on different threads create only one helper;
   * later calls return that same instance, which the write methods and applyBatch's transaction
   * share.
   */
  private synchronized SQLiteOpenHelper getOpenHelper() {
    if (null == openHelper) {
      openHelper = new PlayOrderSQLiteOpenHelper(getContext());
    }
    return openHelper;
  }
}
