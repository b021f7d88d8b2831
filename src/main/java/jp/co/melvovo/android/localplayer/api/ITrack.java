package jp.co.melvovo.android.localplayer.api;

/**
 * A playable track, whatever list it comes from. The URI is its key in the cache index, the
 * play order and the rating table.
 */
public interface ITrack {
  String getUri();

  String getTitle();

  String getArtist();

  String getAlbum();

  String getAlbumArt();

  String getMimeType();

  long getDuration();
}
