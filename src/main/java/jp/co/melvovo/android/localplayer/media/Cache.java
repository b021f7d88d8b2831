/*
 * One track entry, filled from a cursor row by fromCursor, which returns this so it can be chained
 * after the constructor. Other code reads it as an ITrack, and lists show it as a row labelled
 * with its title. Setters change fields afterwards. Lyrics never come from the cursor and are only
 * set. The three grouping keys give album, artist and title.
 */
package jp.co.melvovo.android.localplayer.media;

import android.database.Cursor;

import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;

/**
 * One row of the cache index (tb_cacheindex), read alone or through RatingIndex with its rating.
 */
public class Cache implements ITrack, RecyclerItem.IRecyclerItem {
  private long id;
  private String uri;
  private String title;
  private String album;
  private String artist;
  private String albumArt;
  private String mimeType;
  private String filePath;
  private long duration;
  private float rating;
  private String lyrics;

  /**
   * Reads the columns of a tb_cacheindex or RatingIndex row; columns absent from the cursor
   * keep their defaults.
   */
  public Cache fromCursor(Cursor cursor) {
    // A cursor without "_id" leaves the id at 0, not -1 as AlbumInfo and ArtistInfo use.
    id = getLong(cursor, "_id");
    uri = getString(cursor, "f_uri");
    title = getString(cursor, "f_title");
    album = getString(cursor, "f_album");
    artist = getString(cursor, "f_artist");
    albumArt = getString(cursor, "f_albumart");
    mimeType = getString(cursor, "f_mime");
    filePath = getString(cursor, "f_filepath");
    duration = getLong(cursor, "f_duration");
    // The rating is read as a float, and a query without the column gives 0, the same as an
    // unrated track.
    int index = cursor.getColumnIndex("f_rating");
    rating = index < 0 ? 0 : cursor.getFloat(index);
    return this;
  }

  private static String getString(Cursor cursor, String column) {
    // getColumnIndex returns -1 for a column the query did not select, which gives null here and 0
    // in getLong.
    int index = cursor.getColumnIndex(column);
    return index < 0 ? null : cursor.getString(index);
  }

  private static long getLong(Cursor cursor, String column) {
    int index = cursor.getColumnIndex(column);
    return index < 0 ? 0 : cursor.getLong(index);
  }

  public long getId() {
    return id;
  }

  @Override
  public String getUri() {
    return uri;
  }

  public void setUri(String uri) {
    this.uri = uri;
  }

  @Override
  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  @Override
  public String getAlbum() {
    return album;
  }

  public void setAlbum(String album) {
    this.album = album;
  }

  @Override
  public String getArtist() {
    return artist;
  }

  public void setArtist(String artist) {
    this.artist = artist;
  }

  @Override
  public String getAlbumArt() {
    return albumArt;
  }

  public void setAlbumArt(String albumArt) {
    this.albumArt = albumArt;
  }

  @Override
  public String getMimeType() {
    return mimeType;
  }

  public String getFilePath() {
    return filePath;
  }

  @Override
  public long getDuration() {
    return duration;
  }

  public float getRating() {
    return rating;
  }

  public void setRating(float rating) {
    this.rating = rating;
  }

  public String getLyrics() {
    return lyrics;
  }

  public void setLyrics(String lyrics) {
    this.lyrics = lyrics;
  }

  /** Album grouping key; "" when the album is unknown. */
  public String getSectionName() {
    // Unlike the artist and title keys, the album key is never null, so an unknown album groups
    // under "".
    return album != null ? album : "";
  }

  /** Artist grouping key. */
  public String getSortName() {
    return artist;
  }

  /** Title grouping key. */
  public String getIndexName() {
    return title;
  }

  @Override
  public RecyclerItem.RecyclerItemType getType() {
    return RecyclerItem.RecyclerItemType.MediaItem;
  }

  @Override
  public String getLabel() {
    return title;
  }
}
