/*
 * Robolectric tests of DropboxLoader over files written under the external storage Dropbox folder.
 * Each test signs in, writes files, then walks down the tree by passing an item from one loader's
 * result as the next loader's parent. They check the stream URI form, which URIs the service
 * accepts, and how playlist entries resolve.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.dropbox;

import static jp.co.melvovo.android.localplayer.fragment.clouds.box.BoxLoaderTest.titles;
import static jp.co.melvovo.android.localplayer.fragment.clouds.box.BoxLoaderTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.net.StreamCacheClient;

@RunWith(RobolectricTestRunner.class)
public class DropboxLoaderTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final DropboxService service = new DropboxService();
  // The Dropbox API serves this folder unless a setting names another.
  private final File root = new File(Environment.getExternalStorageDirectory(), "Dropbox");

  @Before
  public void signIn() {
    // Runs before each test so the loaders see a signed-in account under the service's token key.
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString(DropboxService.KEY_TOKEN, "signed in").commit();
  }

  @Test
  public void streamUrisNameTheFilesPathAndAreToldApartFromOtherClouds() throws Exception {
    write(new File(root, "Live/c d.mp3"), "c", 0);
    // A null parent lists the root, whose only child here is the Live folder.
    RecyclerItem live = new DropboxLoader(context, service, null).loadItems().items.get(0);
    String uri = ((MediaMetaInfo) new DropboxLoader(context, service, live).loadItems().items.get(0).getData()).getUri();
    // The URI has an empty authority and the percent-encoded path from the root, so "c d.mp3"
    // becomes "c%20d.mp3".
    assertEquals(StreamCacheClient.SCHEME + ":///Live/c%20d.mp3", uri);
    assertTrue(service.accepts(Uri.parse(uri)));
    // URIs of the same scheme that carry an authority are refused.
    assertFalse(service.accepts(Uri.parse(StreamCacheClient.SCHEME + "://12/34")));
    assertFalse(service.accepts(Uri.parse(StreamCacheClient.SCHEME + "://1234")));
  }

  @Test
  public void playlistEntriesResolveToDropboxFilesAndMissingOnesAreLeftOut() throws Exception {
    write(new File(root, "Live/c.mp3"), "c", 0);
    write(new File(root, "a.mp3"), "a", 0);
    // Entries cover a name relative to the playlist's folder, a path from the root, a file that
    // does not exist and a stream URI.
    write(new File(root, "Live/p.m3u"), "#EXTM3U\nc.mp3\n/a.mp3\nmissing.mp3\n"
        + StreamCacheClient.SCHEME + ":///Live/c.mp3\n", 0);
    RecyclerItem live = new DropboxLoader(context, service, null).loadItems().items.get(0);
    // In Live, index 1 is the playlist, after c.mp3.
    RecyclerItem playlist = new DropboxLoader(context, service, live).loadItems().items.get(1);
    SearchResult result = new DropboxLoader(context, service, playlist).loadItems();
    assertEquals("[Back, p.m3u, c.mp3, a.mp3, c.mp3, null]", titles(result.displayItems).toString());
  }
}
