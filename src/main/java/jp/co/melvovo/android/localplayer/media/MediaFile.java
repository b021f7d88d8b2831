/*
 * Maps a lowercase extension to its file type and mime type, in a table filled once by the static
 * block. getFileType takes the text after the last dot, lowercases it and looks it up. The is*
 * checks compare the fileType number a lookup gave. For example "Song.MP3" gives "mp3", which is
 * audio with audio/mpeg, while "a.tar.gz" gives "gz" and returns null.
 */
package jp.co.melvovo.android.localplayer.media;

import java.util.HashMap;
import java.util.Locale;

/**
 * File type and mime type of a file, told by its extension.
 */
public class MediaFile {
  /**
   * These numbers stay private, so callers pass MediaFileType.fileType back to the is* methods
   * instead of comparing them.
   */
  private static final int FILE_TYPE_AUDIO = 1;
  private static final int FILE_TYPE_VIDEO = 2;
  private static final int FILE_TYPE_IMAGE = 3;

  public static class MediaFileType {
    public final int fileType;
    public final String mimeType;

    MediaFileType(int fileType, String mimeType) {
      this.fileType = fileType;
      this.mimeType = mimeType;
    }
  }

  /**
   * Written only in the static block and only read afterwards.
   */
  private static final HashMap<String, MediaFileType> TYPES = new HashMap<String, MediaFileType>();

  private static void add(String extension, int fileType, String mimeType) {
    TYPES.put(extension, new MediaFileType(fileType, mimeType));
  }

  static {
    add("mp3", FILE_TYPE_AUDIO, "audio/mpeg");
    add("m4a", FILE_TYPE_AUDIO, "audio/mp4");
    add("aac", FILE_TYPE_AUDIO, "audio/aac");
    add("ogg", FILE_TYPE_AUDIO, "audio/ogg");
    add("oga", FILE_TYPE_AUDIO, "audio/ogg");
    add("flac", FILE_TYPE_AUDIO, "audio/flac");
    add("wav", FILE_TYPE_AUDIO, "audio/x-wav");
    add("wma", FILE_TYPE_AUDIO, "audio/x-ms-wma");
    add("mid", FILE_TYPE_AUDIO, "audio/midi");
    add("amr", FILE_TYPE_AUDIO, "audio/amr");
    // ogg, oga and opus share one mime type, so the mime type alone cannot tell them apart.
    add("opus", FILE_TYPE_AUDIO, "audio/ogg");
    add("mp4", FILE_TYPE_VIDEO, "video/mp4");
    add("m4v", FILE_TYPE_VIDEO, "video/mp4");
    add("3gp", FILE_TYPE_VIDEO, "video/3gpp");
    add("webm", FILE_TYPE_VIDEO, "video/webm");
    add("jpg", FILE_TYPE_IMAGE, "image/jpeg");
    add("jpeg", FILE_TYPE_IMAGE, "image/jpeg");
    add("png", FILE_TYPE_IMAGE, "image/png");
    add("gif", FILE_TYPE_IMAGE, "image/gif");
    add("bmp", FILE_TYPE_IMAGE, "image/x-ms-bmp");
    add("webp", FILE_TYPE_IMAGE, "image/webp");
  }

  /**
   * Returns the type for the extension of the name, or null when the name has none or it is not
   * known.
   */
  public static MediaFileType getFileType(String name) {
    if (name == null) {
      return null;
    }
    // Only the last dot counts, even inside a directory name. "dir.v2/track" gives "v2/track",
    // which is not in the table, so the result is null; "name." gives "" and is also null.
    int dot = name.lastIndexOf('.');
    if (dot < 0) {
      return null;
    }
    // Locale.US keeps the lowercasing independent of the device language, so "FLAC" becomes "flac"
    // in every locale.
    return TYPES.get(name.substring(dot + 1).toLowerCase(Locale.US));
  }

  public static boolean isAudioFileType(int fileType) {
    return fileType == FILE_TYPE_AUDIO;
  }

  /** Audio or video: a file the player can play. */
  public static boolean isMediaFileType(int fileType) {
    return fileType == FILE_TYPE_AUDIO || fileType == FILE_TYPE_VIDEO;
  }

  public static boolean isImageFileType(int fileType) {
    return fileType == FILE_TYPE_IMAGE;
  }
}
