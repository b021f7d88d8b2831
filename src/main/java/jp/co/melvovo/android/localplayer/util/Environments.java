package jp.co.melvovo.android.localplayer.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Where the app keeps its files: playlist (.index) files, downloaded media and work files.
 */
public class Environments {

  /**
   * The folder of the app's own playlist (.index) files; created when missing.
   */
  public static File getBaseDirectory(Context context) {
    File dir = context.getExternalFilesDir(null);
    if (dir == null) {
      dir = context.getFilesDir();
    }
    dir = new File(dir, "playlists");
    dir.mkdirs();
    return dir;
  }

  /**
   * A folder for temporary downloads; created when missing.
   */
  public static File getWorkDir(Context context) {
    File dir = new File(context.getCacheDir(), "work");
    dir.mkdirs();
    return dir;
  }

  /**
   * The file a streamed media URI is cached in, or for a file URI the file itself. The file may
   * not exist yet.
   */
  public static File getCacheFile(Context context, String uri) {
    if (uri == null) {
      return null;
    }
    Uri parsed = Uri.parse(uri);
    if ("file".equals(parsed.getScheme())) {
      return new File(parsed.getPath());
    }
    File dir = new File(context.getCacheDir(), "media");
    dir.mkdirs();
    return new File(dir, Uri.encode(uri));
  }

  /**
   * The local file holding a media URI: the file itself for a file URI, else its cache file.
   * Null when there is none on this device.
   */
  public static File getMediaFile(Context context, String uri) {
    File file = getCacheFile(context, uri);
    return file != null && file.exists() ? file : null;
  }
}
