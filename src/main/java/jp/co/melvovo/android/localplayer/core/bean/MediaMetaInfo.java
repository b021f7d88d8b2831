package jp.co.melvovo.android.localplayer.core.bean;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.Cache;
import jp.co.melvovo.android.localplayer.media.MediaFile;
import jp.co.melvovo.android.localplayer.util.MediaUtils;

/**
 * A media file shown in a list: a local or cloud file, a playlist entry or a bookmark.
 */
public class MediaMetaInfo implements ITrack, RecyclerItem.IRecyclerItem {
  private long id;
  private String uri;
  private String filePath;
  private String fileName;
  private String title;
  private String originalTitle;
  private String artist;
  private String album;
  private String albumArt;
  private String mimeType;
  private long duration;
  private long position;
  private long fileSize;
  private int mediaType;
  private Object source;

  public MediaMetaInfo() {
  }

  /**
   * Reads a tb_playlist_item row.
   */
  public MediaMetaInfo(Cursor cursor) {
    id = cursor.getLong(cursor.getColumnIndex("_id"));
    uri = cursor.getString(cursor.getColumnIndex("f_uri"));
    title = cursor.getString(cursor.getColumnIndex("f_title"));
    artist = cursor.getString(cursor.getColumnIndex("f_artist"));
    album = cursor.getString(cursor.getColumnIndex("f_album"));
    albumArt = cursor.getString(cursor.getColumnIndex("f_albumart"));
    mimeType = cursor.getString(cursor.getColumnIndex("f_mime"));
    duration = cursor.getLong(cursor.getColumnIndex("f_duration"));
  }

  /**
   * Reads the tags of a file through the retriever. With a charset, the tag texts are decoded
   * again in that charset.
   */
  public void read(MediaMetadataRetriever retriever, File file, String charset) throws IOException {
    setPath(file.getAbsolutePath());
    title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
    artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
    String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
    duration = time != null ? Long.parseLong(time) : 0;
    if (charset != null) {
      title = MediaUtils.convertEncoding(title, charset);
      artist = MediaUtils.convertEncoding(artist, charset);
      album = MediaUtils.convertEncoding(album, charset);
    }
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  @Override
  public String getUri() {
    return uri;
  }

  public void setUri(String uri) {
    this.uri = uri;
  }

  /** A local file: its path, its name and its file URI. */
  public void setPath(String path) {
    this.filePath = path;
    this.fileName = new File(path).getName();
    this.uri = Uri.fromFile(new File(path)).toString();
  }

  public String getFilePath() {
    return filePath;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  @Override
  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setOriginalTitle(String originalTitle) {
    this.originalTitle = originalTitle;
  }

  /** Shown after the title in a row: the original title of a renamed entry (a bookmark). */
  public String getSubtitle() {
    return originalTitle;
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

  /** The second line of a row: the album, or the file name when the album is unknown. */
  public String getContents() {
    return album != null && album.length() > 0 ? album : fileName;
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

  @Override
  public long getDuration() {
    return duration;
  }

  public void setDuration(long duration) {
    this.duration = duration;
  }

  public long getPosition() {
    return position;
  }

  public void setPosition(long position) {
    this.position = position;
  }

  /** The cloud file's size in bytes; 0 when unknown. */
  public long getFileSize() {
    return fileSize;
  }

  public void setFileSize(long fileSize) {
    this.fileSize = fileSize;
  }

  /** Kind of entry, e.g. 1 for a bookmark. */
  public void setType(int mediaType) {
    this.mediaType = mediaType;
  }

  /** The source's own object for this file (a cloud file entry). */
  public Object getSource() {
    return source;
  }

  public void setSource(Object source) {
    this.source = source;
  }

  /** The cache index row already known for this file; its URI and tags win. */
  public void setCache(Cache cache) {
    if (cache != null) {
      uri = cache.getUri();
      title = cache.getTitle();
      artist = cache.getArtist();
      album = cache.getAlbum();
      albumArt = cache.getAlbumArt();
      duration = cache.getDuration();
    }
  }

  @Override
  public RecyclerItem.RecyclerItemType getType() {
    return RecyclerItem.RecyclerItemType.MediaItem;
  }

  @Override
  public String getLabel() {
    return title != null ? title : fileName;
  }

  /**
   * A cloud file's row under its stream URI: the cache index gives its tags when the file has
   * been played or cached, else it shows the file name and the unknown album and artist.
   */
  public static MediaMetaInfo createStreamItem(Context context, String uri, String fileName, long fileSize, Object source) {
    MediaMetaInfo info = new MediaMetaInfo();
    Cache cache = CacheIndexHelper.getCache(context, uri);
    if (cache != null) {
      info.setCache(cache);
    } else {
      MediaFile.MediaFileType type = MediaFile.getFileType(fileName);
      info.setUri(uri);
      info.setTitle(fileName);
      info.setAlbum(context.getString(R.string.label_unknown_album));
      info.setArtist(context.getString(R.string.label_unknown_artist));
      if (type != null) {
        info.setMimeType(type.mimeType);
      }
    }
    info.setFileName(fileName);
    info.setFileSize(fileSize);
    info.setSource(source);
    return info;
  }
}
