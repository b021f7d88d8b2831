/*
 * Drives the Dropbox page through CloudPage, built with the number 6 that later shows up as the
 * home type, over files written under the external storage Dropbox folder. setUp writes the files
 * and stores a token under DropboxService.KEY_TOKEN before the page is built, so the first load
 * runs signed in. The tests read rows as titles and act through CloudPage's tap, open, menu and
 * selection helpers, waiting with settle for background work. They check sorting, row text, folder
 * and playlist navigation, the home setting, playback order and caching.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.dropbox;

import static jp.co.melvovo.android.localplayer.fragment.clouds.box.BoxLoaderTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.fragment.clouds.CloudPage;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.net.StreamCacheClient;
import jp.co.melvovo.android.localplayer.util.Environments;

@RunWith(RobolectricTestRunner.class)
public class DropboxFragmentTest {
  private final File root = new File(Environment.getExternalStorageDirectory(), "Dropbox");
  private CloudPage page;
  private Context context;

  @Before
  public void setUp() throws IOException {
    write(new File(root, "a.mp3"), "a", 1000000);
    write(new File(root, "b.mp3"), "bb", 2000000);
    write(new File(root, "Live/c.mp3"), "c", 1000000);
    // "Live/c.mp3" plus its newline is 11 bytes, the size the row text must show.
    write(new File(root, "p.m3u"), "Live/c.mp3\n", 0);
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString(DropboxService.KEY_TOKEN, "signed in").commit();
    page = new CloudPage(6);
    context = page.fragment.getActivity();
  }

  @Test
  public void pageBrowsesFoldersAndPlaylistsWithDateAndSizeAndFollowsTheMenu() {
    // With no sort chosen, b.mp3 (2000000) comes before a.mp3 (1000000), and p.m3u with time 0
    // comes last among the files.
    assertEquals("[Live, b.mp3, a.mp3, p.m3u, null]", page.rows().toString());
    String line = ((TextView) page.holder("p.m3u").itemView.findViewById(R.id.textContents)).getText().toString();
    // Time 0 falls in 1970, so the row shows a weekday, day, month and year, then the size.
    assertTrue(line, line.matches("\\w\\w\\w, \\d\\d \\w\\w\\w 1970 .* - 11 bytes"));
    page.menu(R.id.action_sort_type_name);
    assertEquals("[Live, a.mp3, b.mp3, p.m3u, null]", page.rows().toString());
    page.open("Live");
    assertEquals("[Back, Live, c.mp3, null]", page.rows().toString());
    // Back returns to the top folder so that p.m3u can be opened from there.
    page.open("Back");
    page.open("p.m3u");
    // The playlist's relative entry resolves against the Dropbox folder to Live/c.mp3.
    assertEquals("[Back, p.m3u, c.mp3, null]", page.rows().toString());
    page.fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_set_home));
    assertEquals(6, new Setting(context).getHomeType());
  }

  @Test
  public void tappingATrackPlaysItAndSelectionTakesFoldersAsTheirTracks() throws Exception {
    // Track URIs are the scheme followed by ":///" and the path relative to the Dropbox folder.
    String a = StreamCacheClient.SCHEME + ":///a.mp3";
    String b = StreamCacheClient.SCHEME + ":///b.mp3";
    // Tapping a track replaces the play order with only that track and sends "reset" to the player
    // service.
    page.tap("a.mp3");
    assertEquals(Arrays.asList(a), page.playOrder());
    assertEquals("reset", page.lastServiceAction());

    // The long click checks a.mp3; tapping Live then adds the folder, which replace expands to its
    // tracks, giving c.mp3 before a.mp3.
    page.holder("a.mp3").itemView.performLongClick();
    page.tap("Live");
    page.fragment.getMultiChoiceModeListener().onActionItemClicked(page.fragment.getActionMode(), new RoboMenuItem(R.id.action_replace));
    CloudPage.settle(300);
    assertEquals(Arrays.asList(StreamCacheClient.SCHEME + ":///Live/c.mp3", a), page.playOrder());

    // startSelection takes a row index, found here from the titles.
    page.fragment.startSelection(page.rows().indexOf("b.mp3"));
    page.fragment.getMultiChoiceModeListener().onActionItemClicked(page.fragment.getActionMode(), new RoboMenuItem(R.id.action_make_cache));
    // Polls for up to 100 rounds of settle(20) until the cached media file exists, so the
    // assertion does not race the download.
    for (int i = 0; i < 100 && Environments.getMediaFile(context, b) == null; i++) {
      CloudPage.settle(20);
    }
    assertArrayEquals("bb".getBytes("UTF-8"), Files.readAllBytes(Environments.getCacheFile(context, b).toPath()));
  }
}
