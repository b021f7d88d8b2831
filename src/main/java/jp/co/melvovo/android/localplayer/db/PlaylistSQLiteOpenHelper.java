/*
 * Creates the three tables of the playlist database when it is first opened at version 1.
 * tb_playlist_item rows point to a tb_playlist row through f_playlist_id and keep their order in
 * f_index. tb_bookmark stands on its own, with f_position and f_duration columns.
 */
package jp.co.melvovo.android.localplayer.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The playlist database: the app's playlists, their entries in order, and bookmarks.
 */
public class PlaylistSQLiteOpenHelper extends SQLiteOpenHelper {
  private static final String DB_NAME = "playlist.db";
  private static final int DB_VERSION = 1;

  public PlaylistSQLiteOpenHelper(Context context) {
    super(context, DB_NAME, null, DB_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE tb_playlist (_id INTEGER PRIMARY KEY AUTOINCREMENT, f_title TEXT)");
    db.execSQL("CREATE TABLE tb_playlist_item (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + " f_playlist_id INTEGER NOT NULL, f_index INTEGER, f_uri TEXT, f_title TEXT,"
        + " f_artist TEXT, f_album TEXT, f_albumart TEXT, f_mime TEXT, f_duration INTEGER)");
    db.execSQL("CREATE TABLE tb_bookmark (_id INTEGER PRIMARY KEY AUTOINCREMENT, f_uri TEXT,"
        + " f_title TEXT, f_orig_title TEXT, f_artist TEXT, f_album TEXT, f_albumart TEXT,"
        + " f_mime TEXT, f_position INTEGER, f_duration INTEGER)");
  }

  /**
   * Called only when DB_VERSION is raised above the stored version; the body is empty, so raising
   * the number alone changes no existing table.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }
}
