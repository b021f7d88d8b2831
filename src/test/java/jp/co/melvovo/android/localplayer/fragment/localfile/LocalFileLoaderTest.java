/*
 * Tests LocalFileLoader by calling loadItems on the test thread, for playlist files in three
 * formats and for a folder under both sort types. The static helpers write and paths are shared
 * with LocalFileFragmentTest.
 */
package jp.co.melvovo.android.localplayer.fragment.localfile;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.FolderItem;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.core.setting.Setting;

@RunWith(RobolectricTestRunner.class)
public class LocalFileLoaderTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * Creates missing parent folders, writes the text as UTF-8 and returns the file, so a call can
   * be chained with setLastModified.
   */
  static File write(File file, String text) throws IOException {
    file.getParentFile().mkdirs();
    FileOutputStream out = new FileOutputStream(file);
    out.write(text.getBytes("UTF-8"));
    out.close();
    return file;
  }

  /**
   * Turns rows into comparable strings: tracks by file name, folders by name plus "/", and other
   * rows by title, which is null for the trailing row.
   */
  static List<String> paths(List<RecyclerItem> items) {
    List<String> names = new ArrayList<String>();
    for (RecyclerItem item : items) {
      Object data = item.getData();
      names.add(data instanceof MediaMetaInfo ? ((MediaMetaInfo) data).getFileName()
          : data instanceof FolderItem ? ((FolderItem) data).getName() + "/" : item.getTitle());
    }
    return names;
  }

  @Test
  public void playlistFilesListTheirFoundTracksInFileOrder() throws IOException {
    File dir = new File(Environment.getExternalStorageDirectory(), "lists");
    File other = new File(Environment.getExternalStorageDirectory(), "other");
    write(new File(dir, "sub/b.mp3"), "");
    write(new File(other, "c ü.mp3"), "");
    write(new File(dir, "a.mp3"), "");
    // Five entries: a relative path into a subfolder, an absolute path outside the folder whose
    // name has a space and a non-ASCII letter, a missing file, a blank line and a relative file;
    // the missing file and the blank line are expected to drop out.
    String entries = "sub/b.mp3\n" + new File(other, "c ü.mp3").getAbsolutePath() + "\n"
        + "missing.mp3\n\n" + "a.mp3\n";
    File[] lists = {
        write(new File(dir, "p.m3u"), "#EXTM3U\n#EXTINF:10,B\n" + entries),
        write(new File(dir, "p.m3u8"), "\uFEFF#EXTM3U\r\n" + entries.replace("\n", "\r\n")),
        write(new File(dir, "p.index"), entries.replace(new File(other, "c ü.mp3").getAbsolutePath(),
            "file://" + new File(other, "c%20%C3%BC.mp3").getAbsolutePath())),
    };
    for (File list : lists) {
      RecyclerItem item = new RecyclerItem(new FileViewItem(list.getName(), list, 0));
      SearchResult result = new LocalFileLoader(context, item).loadItems();
      assertEquals(list.getName(), "[b.mp3, c ü.mp3, a.mp3]", paths(result.items).toString());
      // Back row, title row, the tracks, the trailing space.
      assertEquals("[Back, p" + list.getName().substring(1) + ", b.mp3, c ü.mp3, a.mp3, null]",
          paths(result.displayItems).toString());
    }
  }

  @Test
  public void foldersComeFirstThenEntriesByDateOrName() throws IOException {
    File dir = new File(Environment.getExternalStorageDirectory(), "music");
    // Times of 3000000, 1000000 and 2000000 ms; date order is expected as b, c, a, newest first.
    write(new File(dir, "b.mp3"), "").setLastModified(3000000);
    write(new File(dir, "a.mp3"), "").setLastModified(1000000);
    write(new File(dir, "c.m3u"), "").setLastModified(2000000);
    write(new File(dir, "notes.txt"), "");
    new File(dir, "z").mkdirs();
    new File(dir, "y").mkdirs();
    RecyclerItem folder = new RecyclerItem(new FolderItem("music", dir, 0));

    // Name order puts the folders y and z first, then files by name, with notes.txt left out.
    new Setting(context).setSortType(1);
    assertEquals("[y/, z/, a.mp3, b.mp3, c.m3u]",
        paths(new LocalFileLoader(context, folder).loadItems().items).toString());
    new Setting(context).setSortType(0);
    List<String> byDate = paths(new LocalFileLoader(context, folder).loadItems().items);
    // subList(2, 5) skips the two folders, whose position is not under test for date order.
    assertEquals("[b.mp3, c.m3u, a.mp3]", byDate.subList(2, 5).toString());
  }
}
