/*
 * Tests the Box loader by writing files under the external storage Box folder and checking the
 * titles and data in the SearchResult it builds. Each load uses a new BoxLoader: a null parent
 * lists the top folder, and an item taken from an earlier result opens that folder or playlist, so
 * one buildResult call feeds the next. Between loads the tests write the sort setting and the
 * cache index, and each assertion reads a result built after those writes. The static write and
 * titles helpers are imported by the other cloud tests.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.melvovo.android.localplayer.core.bean.FolderItem;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.net.StreamCacheClient;

@RunWith(RobolectricTestRunner.class)
public class BoxLoaderTest {
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * One service per test instance; signIn authenticates it before each test, and every loader in a
   * test is given this same instance.
   */
  private final BoxnetService service = new BoxnetService();
  // The Box client serves this folder unless a setting names another.
  private final File root = new File(Environment.getExternalStorageDirectory(), "Box");

  /**
   * Creates missing parent folders, writes the text as UTF-8 and returns the same file, so a test
   * controls both size and date order; for example "bb" gives a 2-byte file.
   */
  public static File write(File file, String text, long modified) throws IOException {
    file.getParentFile().mkdirs();
    FileOutputStream out = new FileOutputStream(file);
    out.write(text.getBytes("UTF-8"));
    out.close();
    // The time is set after close because the write itself would otherwise leave the file stamped
    // with the current time.
    file.setLastModified(modified);
    return file;
  }

  /**
   * Keeps the order and keeps null titles, which is why expected lists end in null for the
   * result's trailing row.
   */
  public static List<String> titles(List<RecyclerItem> items) {
    List<String> titles = new ArrayList<String>();
    for (RecyclerItem item : items) {
      titles.add(item.getTitle());
    }
    return titles;
  }

  /**
   * The activity is only created, not taken through its lifecycle, and is used solely to
   * authenticate the service.
   */
  @Before
  public void signIn() {
    service.authenticate(Robolectric.buildActivity(Activity.class).get());
  }

  @Test
  public void listsFoldersFirstThenFilesByMenuSortWithCachedTags() throws Exception {
    // Sizes and dates are chosen so that date order (z.m3u and notes.txt 3000000, a.mp3 2000000,
    // b.mp3 1000000) differs from name order; notes.txt never appears in a listing.
    write(new File(root, "b.mp3"), "bb", 1000000);
    write(new File(root, "a.mp3"), "a", 2000000);
    write(new File(root, "z.m3u"), "", 3000000);
    write(new File(root, "notes.txt"), "", 3000000);
    write(new File(root, "Live/c.mp3"), "c", 1000000);
    // Tags of a file already in the cache index are shown.
    MediaMetaInfo cached = (MediaMetaInfo) new BoxLoader(context, service, null).buildResult().items.get(2).getData();
    // Only the copy written to the cache index gets the new title, so the later row "Song A" can
    // come only from the index and not from the file.
    cached.setTitle("Song A");
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    CacheIndexHelper.addInsertOperation(context, cached, ops);
    context.getContentResolver().applyBatch("jp.co.melvovo.android.localplayer.free.playorder", ops);

    // Sort type 0 gives newest first after the folder: z.m3u (3000000), a.mp3 (2000000), b.mp3
    // (1000000).
    new Setting(context).setSortType(0);
    SearchResult result = new BoxLoader(context, service, null).buildResult();
    assertEquals("[Live, z.m3u, Song A, b.mp3, null]", titles(result.displayItems).toString());
    // At the top level displayItems and items line up, so the row titled Song A carries the cached
    // entry's URI.
    assertEquals(cached.getUri(), ((MediaMetaInfo) result.items.get(2).getData()).getUri());
    // Sort type 1 orders the files by name: a.mp3, b.mp3, z.m3u.
    new Setting(context).setSortType(1);
    result = new BoxLoader(context, service, null).buildResult();
    assertEquals("[Live, Song A, b.mp3, z.m3u, null]", titles(result.displayItems).toString());

    // Opening a folder gives a Back row, a row with the folder's own name, then its contents.
    SearchResult folder = new BoxLoader(context, service, result.items.get(0)).buildResult();
    assertEquals("[Back, Live, c.mp3, null]", titles(folder.displayItems).toString());
    assertTrue(result.items.get(0).getData() instanceof FolderItem);
  }

  @Test
  public void playlistEntriesResolveToBoxFilesAndMissingOnesAreLeftOut() throws Exception {
    // Live is opened first to learn the exact URI the loader gives c.mp3, so the playlist can name
    // it.
    write(new File(root, "Live/c.mp3"), "c", 1000000);
    String c = ((MediaMetaInfo) new BoxLoader(context, service,
        new BoxLoader(context, service, null).buildResult().items.get(0)).buildResult().items.get(0).getData()).getUri();
    // Of the three entry lines after the header, only one yields a row, and that row carries c's
    // URI.
    write(new File(root, "p.m3u8"), "#EXTM3U\n" + StreamCacheClient.SCHEME + "://1\n" + c + "\nc.mp3\n", 0);
    // Index 1 is taken as the playlist, after the folder Live at index 0.
    RecyclerItem playlist = new BoxLoader(context, service, null).buildResult().items.get(1);
    SearchResult result = new BoxLoader(context, service, playlist).buildResult();
    assertEquals("[Back, p.m3u8, c.mp3, null]", titles(result.displayItems).toString());
    assertEquals(c, ((MediaMetaInfo) result.items.get(0).getData()).getUri());
    // Box URIs are told apart from Ampache's, Dropbox's and OneDrive's.
    assertTrue(service.accepts(Uri.parse(c)));
    // These three shapes, which the comment above assigns to other clouds, must all be rejected.
    assertFalse(service.accepts(Uri.parse(StreamCacheClient.SCHEME + "://12/34")));
    assertFalse(service.accepts(Uri.parse(StreamCacheClient.SCHEME + ":///Music/a.mp3")));
    assertFalse(service.accepts(Uri.parse(StreamCacheClient.SCHEME + "://file.a1!12")));
  }
}
