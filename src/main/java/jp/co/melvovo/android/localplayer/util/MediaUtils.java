package jp.co.melvovo.android.localplayer.util;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;

/**
 * Tags and lyrics of local media files.
 */
public class MediaUtils {
  private Context context;

  public MediaUtils(Context context) {
    this.context = context;
  }

  /**
   * Finds a playlist entry in the MediaStore: by its full path, else (with a file name) by a path
   * ending in that name. A file that the MediaStore does not know is read from its tags. Null when
   * neither finds it.
   */
  public MediaMetaInfo queryData(String path, String fileName) {
    Cursor cursor = null;
    try {
      String[] columns = new String[] {
          MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
          MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
          MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.MIME_TYPE};
      if (fileName == null) {
        cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            columns, MediaStore.Audio.Media.DATA + " = ?", new String[] {path}, null);
      } else {
        cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            columns, MediaStore.Audio.Media.DATA + " = ? OR " + MediaStore.Audio.Media.DATA
                + " LIKE ?", new String[] {path, "%/" + fileName}, null);
      }
      if (cursor != null && cursor.moveToFirst()) {
        MediaMetaInfo info = new MediaMetaInfo();
        info.setId(cursor.getLong(0));
        info.setPath(cursor.getString(1));
        info.setTitle(cursor.getString(2));
        info.setArtist(cursor.getString(3));
        info.setAlbum(cursor.getString(4));
        info.setDuration(cursor.getLong(5));
        info.setMimeType(cursor.getString(6));
        return info;
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    File file = new File(path);
    return file.exists() ? getMediaMetaInfo(context, file) : null;
  }

  /**
   * Reads the tags of a local file. Null when the file cannot be read.
   */
  public static MediaMetaInfo getMediaMetaInfo(Context context, File file) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(file.getAbsolutePath());
      MediaMetaInfo info = new MediaMetaInfo();
      info.read(retriever, file, null);
      if (info.getTitle() == null) {
        info.setTitle(file.getName());
      }
      return info;
    } catch (RuntimeException e) {
      e.printStackTrace();
      return null;
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    } finally {
      try {
        retriever.release();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Reads the .lrc file beside a media file (same name, extension .lrc). Null when there is none.
   */
  public static String loadLyrics(String path) {
    File lrc = new File(FileUtil.removeExtension(path) + ".lrc");
    if (!lrc.exists()) {
      return null;
    }
    try {
      return new String(Files.readAllBytes(lrc.toPath()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Decodes again in the charset a text whose bytes were taken as ISO-8859-1.
   */
  public static String convertEncoding(String text, String charset)
      throws UnsupportedEncodingException {
    if (text == null) {
      return null;
    }
    return new String(text.getBytes("ISO-8859-1"), charset);
  }
}
