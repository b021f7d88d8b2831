package jp.co.melvovo.android.localplayer.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * File name and file copy helpers.
 */
public class FileUtil {

  /**
   * The extension in lower case without the dot; "" when the name has none.
   */
  public static String getExtension(String name) {
    int dot = name.lastIndexOf('.');
    if (dot < 0 || dot < name.lastIndexOf('/')) {
      return "";
    }
    return name.substring(dot + 1).toLowerCase(Locale.US);
  }

  /**
   * The name without its extension, e.g. "list.index" gives "list".
   */
  public static String removeExtension(String name) {
    int dot = name.lastIndexOf('.');
    if (dot < 0 || dot < name.lastIndexOf('/')) {
      return name;
    }
    return name.substring(0, dot);
  }

  /**
   * Writes the whole stream to the file; the caller closes the stream.
   */
  public static void copy(InputStream in, File file) throws IOException {
    OutputStream out = new FileOutputStream(file);
    try {
      byte[] buffer = new byte[8192];
      int len;
      while ((len = in.read(buffer)) != -1) {
        out.write(buffer, 0, len);
      }
    } finally {
      out.close();
    }
  }
}
