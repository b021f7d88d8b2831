/*
 * Builds the whole schema on first open: onCreate executes each statement of SCHEMA in array
 * order. Cache index inserts cascade, since a tb_cacheindex row adds a tb_rating row and, where
 * missing, tb_album and tb_artist rows, whose own triggers then add album and artist rating rows.
 * The Ampache album, artist and song tables feed the same rating tables directly from their names
 * and stream URIs.
 */
package jp.co.melvovo.android.localplayer.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The play order database: play order, cache index, lyrics, albums, artists, their ratings and
 * the Ampache tables. Rating tables key on f_rating_id, not _id, so that an unqualified _id in
 * the provider's joins stays the left table's. Triggers give every indexed track, album and
 * artist its rating row (rating 0) and every indexed track its album and artist rows, since the
 * rating dialog only updates ratings.
 */
public class PlayOrderSQLiteOpenHelper extends SQLiteOpenHelper {
  /**
   * The database file's name in the app's private databases directory.
   */
  private static final String DB_NAME = "playorder.db";
  private static final int DB_VERSION = 1;

  /**
   * Tables come before triggers, so the table each trigger is declared on exists when it is
   * created. INSERT OR IGNORE against the UNIQUE keys keeps one rating row per URI, album-artist
   * pair or artist, so indexing the same item again never resets its rating; ON CONFLICT REPLACE
   * makes an Ampache row with an existing (f_dbid, f_id) take the old row's place.
   * tr_cacheindex_insert matches album rows with f_artist IS NEW.f_artist so a NULL artist matches
   * NULL, and adds no album or artist row when that name is NULL.
   */
  private static final String[] SCHEMA = {
      "CREATE TABLE tb_playorder (_id INTEGER PRIMARY KEY AUTOINCREMENT, f_index INTEGER,"
          + " f_uri TEXT NOT NULL, f_title TEXT, f_artist TEXT, f_album TEXT, f_albumart TEXT,"
          + " f_mime TEXT, f_duration INTEGER, f_track INTEGER, f_filesize INTEGER,"
          + " f_state INTEGER NOT NULL DEFAULT 0)",
      "CREATE TABLE tb_cacheindex (_id INTEGER PRIMARY KEY AUTOINCREMENT, f_uri TEXT NOT NULL"
          + " UNIQUE, f_title TEXT, f_album TEXT, f_artist TEXT, f_albumart TEXT, f_mime TEXT,"
          + " f_track INTEGER, f_filepath TEXT, f_filesize INTEGER, f_duration INTEGER,"
          + " f_storage TEXT, f_modified INTEGER)",
      "CREATE TABLE tb_lyrics (_id INTEGER PRIMARY KEY AUTOINCREMENT, f_uri TEXT NOT NULL UNIQUE,"
          + " f_lyrics TEXT)",
      "CREATE TABLE tb_album (_id INTEGER PRIMARY KEY AUTOINCREMENT, f_album TEXT, f_artist TEXT,"
          + " f_album_art TEXT)",
      "CREATE TABLE tb_artist (_id INTEGER PRIMARY KEY AUTOINCREMENT, f_artist TEXT,"
          + " f_artist_art TEXT)",
      "CREATE TABLE tb_rating (f_rating_id INTEGER PRIMARY KEY AUTOINCREMENT,"
          + " f_rating_uri TEXT NOT NULL UNIQUE, f_rating REAL NOT NULL DEFAULT 0)",
      "CREATE TABLE tb_album_rating (f_rating_id INTEGER PRIMARY KEY AUTOINCREMENT,"
          + " f_rating_album TEXT, f_rating_artist TEXT, f_rating REAL NOT NULL DEFAULT 0,"
          + " UNIQUE (f_rating_album, f_rating_artist))",
      "CREATE TABLE tb_artist_rating (f_rating_id INTEGER PRIMARY KEY AUTOINCREMENT,"
          + " f_rating_artist TEXT UNIQUE, f_rating REAL NOT NULL DEFAULT 0)",
      "CREATE TABLE tb_ampache_album (_id INTEGER PRIMARY KEY AUTOINCREMENT, f_id TEXT,"
          + " f_name TEXT, f_artist TEXT, f_year TEXT, f_art TEXT, f_dbid TEXT,"
          + " UNIQUE (f_dbid, f_id) ON CONFLICT REPLACE)",
      "CREATE TABLE tb_ampache_artist (_id INTEGER PRIMARY KEY AUTOINCREMENT, f_id TEXT,"
          + " f_name TEXT, f_dbid TEXT, UNIQUE (f_dbid, f_id) ON CONFLICT REPLACE)",
      "CREATE TABLE tb_ampache_song (_id INTEGER PRIMARY KEY AUTOINCREMENT, f_id TEXT,"
          + " f_name TEXT, f_artist TEXT, f_album TEXT, f_art TEXT, f_duration INTEGER,"
          + " f_album_id TEXT, f_artist_id TEXT, f_track INTEGER, f_dbid TEXT, f_uri TEXT,"
          + " UNIQUE (f_dbid, f_id) ON CONFLICT REPLACE)",
      "CREATE TRIGGER tr_cacheindex_insert AFTER INSERT ON tb_cacheindex BEGIN"
          + " INSERT OR IGNORE INTO tb_rating (f_rating_uri) VALUES (NEW.f_uri);"
          + " INSERT INTO tb_album (f_album, f_artist) SELECT NEW.f_album, NEW.f_artist"
          + " WHERE NEW.f_album IS NOT NULL AND NOT EXISTS (SELECT 1 FROM tb_album"
          + " WHERE f_album = NEW.f_album AND f_artist IS NEW.f_artist);"
          + " INSERT INTO tb_artist (f_artist) SELECT NEW.f_artist WHERE NEW.f_artist IS NOT NULL"
          + " AND NOT EXISTS (SELECT 1 FROM tb_artist WHERE f_artist = NEW.f_artist); END",
      "CREATE TRIGGER tr_ampache_song_insert AFTER INSERT ON tb_ampache_song BEGIN"
          + " INSERT OR IGNORE INTO tb_rating (f_rating_uri) VALUES (NEW.f_uri); END",
      "CREATE TRIGGER tr_album_insert AFTER INSERT ON tb_album BEGIN"
          + " INSERT OR IGNORE INTO tb_album_rating (f_rating_album, f_rating_artist)"
          + " VALUES (NEW.f_album, NEW.f_artist); END",
      "CREATE TRIGGER tr_ampache_album_insert AFTER INSERT ON tb_ampache_album BEGIN"
          + " INSERT OR IGNORE INTO tb_album_rating (f_rating_album, f_rating_artist)"
          + " VALUES (NEW.f_name, NEW.f_artist); END",
      "CREATE TRIGGER tr_artist_insert AFTER INSERT ON tb_artist BEGIN"
          + " INSERT OR IGNORE INTO tb_artist_rating (f_rating_artist) VALUES (NEW.f_artist); END",
      "CREATE TRIGGER tr_ampache_artist_insert AFTER INSERT ON tb_ampache_artist BEGIN"
          + " INSERT OR IGNORE INTO tb_artist_rating (f_rating_artist) VALUES (NEW.f_name); END",
  };

  public PlayOrderSQLiteOpenHelper(Context context) {
    // A null factory makes queries return the default cursor type.
    super(context, DB_NAME, null, DB_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // SQLiteOpenHelper runs onCreate inside a transaction, so if any statement throws, none of the
    // schema is kept.
    for (String sql : SCHEMA) {
      db.execSQL(sql);
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }
}
