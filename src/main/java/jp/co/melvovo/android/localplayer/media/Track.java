/*
 * Holds the columns of one play order entry as plain fields with getters and setters, and shows
 * that entry in a recycler list as a media row labelled by its title.
 */
package jp.co.melvovo.android.localplayer.media;

import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;

/**
 * One entry of the play order (tb_playorder), with its rating. playState is 0 for every entry
 * but the current one.
 */
public class Track implements ITrack, RecyclerItem.IRecyclerItem {
  private long id;
  private String uri;
  private String title;
  private String artist;
  private String album;
  private String albumArt;
  private String mimeType;
  /**
   * The size of the file in bytes. MediaDownloader.add passes it as the download's total, so a
   * size of 0 leaves that download's progress at -1, unknown.
   */
  private long size;
  private long duration;
  private int trackNo;
  private float rating;
  private int playState;
  private String lyrics;

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  /**
   * The URI identifies the track elsewhere. MediaDownloader matches queued tasks and cache files
   * by it, and RegisterPlaylistTask writes only its path when the scheme is file, else the whole
   * string.
   */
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
  public String getArtist() {
    return artist;
  }

  public void setArtist(String artist) {
    this.artist = artist;
  }

  @Override
  public String getAlbum() {
    return album;
  }

  public void setAlbum(String album) {
    this.album = album;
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

  public void setMimeType(String mimeType) {
    this.mimeType = mimeType;
  }

  public long getSize() {
    return size;
  }

  public void setSize(long size) {
    this.size = size;
  }

  @Override
  public long getDuration() {
    return duration;
  }

  public void setDuration(long duration) {
    this.duration = duration;
  }

  public int getTrackNo() {
    return trackNo;
  }

  public void setTrackNo(int trackNo) {
    this.trackNo = trackNo;
  }

  public float getRating() {
    return rating;
  }

  public void setRating(float rating) {
    this.rating = rating;
  }

  public int getPlayState() {
    return playState;
  }

  public void setPlayState(int playState) {
    this.playState = playState;
  }

  public String getLyrics() {
    return lyrics;
  }

  public void setLyrics(String lyrics) {
    this.lyrics = lyrics;
  }

  /**
   * Every Track reports the MediaItem row type, whatever its fields hold.
   */
  @Override
  public RecyclerItem.RecyclerItemType getType() {
    return RecyclerItem.RecyclerItemType.MediaItem;
  }

  /**
   * The label is the title alone, so a track with no title has a null label; a download task's
   * label falls back to the URI instead.
   */
  @Override
  public String getLabel() {
    return title;
  }
}
