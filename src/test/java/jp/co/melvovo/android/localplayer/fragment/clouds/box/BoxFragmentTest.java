/*
 * Drives the Box cloud page through CloudPage, over files written in a Box folder on external
 * storage: a.mp3, b.mp3 and Live/c.mp3. Tests browse, sort, and open folders and playlists, and
 * check that the page survives the pager dropping its view. They tell unreadable folders and
 * playlists apart from empty ones by toast text. They also run play, replace, cache, tag search
 * and tag edit from a selection. Rows are compared as CloudPage's title lists, which end in a row
 * whose title is null.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.box;

import static jp.co.melvovo.android.localplayer.fragment.clouds.box.BoxLoaderTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.support.v4.view.ViewPager;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.fragment.clouds.CloudPage;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.util.Environments;

@RunWith(RobolectricTestRunner.class)
public class BoxFragmentTest {
  /**
   * The folder the page lists; Live is its only subfolder.
   */
  private final File root = new File(Environment.getExternalStorageDirectory(), "Box");
  private CloudPage page;
  private Context context;

  @Before
  public void setUp() throws IOException {
    write(new File(root, "a.mp3"), "a", 1000000);
    write(new File(root, "b.mp3"), "bb", 2000000);
    write(new File(root, "Live/c.mp3"), "c", 1000000);
    // Source 5 is stored before the activity is built; the same value is read back as the home
    // type after action_set_home.
    page = new CloudPage(5);
    context = page.fragment.getActivity();
  }

  /**
   * Returns the URI from the MediaMetaInfo of the first row with this title.
   */
  private String uri(String title) {
    return ((MediaMetaInfo) page.fragment.getAdapter().getItem(page.rows().indexOf(title)).getData()).getUri();
  }

  @Test
  public void pageSignsInAndBrowsesFoldersPlaylistsAndMenu() throws IOException {
    assertTrue(new BoxnetService().isConnected(context));
    // In the default order the folder comes first, then b.mp3 before a.mp3; sorting by name swaps
    // the two files.
    assertEquals("[Live, b.mp3, a.mp3, null]", page.rows().toString());
    page.menu(R.id.action_sort_type_name);
    assertEquals("[Live, a.mp3, b.mp3, null]", page.rows().toString());
    page.open("Live");
    // Inside a folder, a Back row comes first, then a row naming the folder.
    assertEquals("[Back, Live, c.mp3, null]", page.rows().toString());
    // The playlist holding c.mp3's URI is written after the root was listed, so action_reload is
    // needed before p.m3u shows up there.
    write(new File(root, "p.m3u"), uri("c.mp3") + "\n", 0);
    page.open("Back");
    page.menu(R.id.action_reload);
    page.open("p.m3u");
    assertEquals("[Back, p.m3u, c.mp3, null]", page.rows().toString());
    page.fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_set_home));
    assertEquals(5, new Setting(context).getHomeType());
  }

  @Test
  public void pageComesBackAfterThePagerDestroyedItsView() {
    ViewPager pager = (ViewPager) page.fragment.getActivity().findViewById(R.id.pager);
    pager.setCurrentItem(2, false);
    pager.setCurrentItem(0, false);
    // Runs the looper so the pager restores the page's view.
    CloudPage.settle(100);
    assertEquals(pager, page.fragment.getView().getParent());
    assertEquals("[Live, b.mp3, a.mp3, null]", page.rows().toString());
  }

  @Test
  public void aFolderOrPlaylistThatCannotBeReadIsToldApartFromAnEmptyOne() throws IOException {
    // An empty p.m3u exists at reload, so its row is listed before the file is removed.
    write(new File(root, "p.m3u"), "", 0);
    page.menu(R.id.action_reload);
    new File(root, "Live/c.mp3").delete();
    // Live is removed after being listed, so opening it finds nothing and the toast says no item.
    new File(root, "Live").delete();
    page.open("Live");
    assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("no item"));
    page.open("Back");
    new File(root, "p.m3u").delete();
    page.open("p.m3u");
    // A playlist that can no longer be read gives a toast naming the file instead.
    assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("p.m3u"));
  }

  @Test
  public void tappingATrackPlaysItAndSelectionTakesFoldersAsTheirTracks() throws Exception {
    String a = uri("a.mp3");
    String b = uri("b.mp3");
    // Tapping a track makes it the only play order entry and starts the service with action reset.
    page.tap("a.mp3");
    assertEquals(Arrays.asList(a), page.playOrder());
    assertEquals("reset", page.lastServiceAction());

    // A long press selects a.mp3; tapping Live during selection adds it, so the title counts 2.
    page.holder("a.mp3").itemView.performLongClick();
    page.tap("Live");
    assertEquals("2 selected", page.fragment.getActionMode().getTitle().toString());
    page.fragment.getMultiChoiceModeListener().onActionItemClicked(page.fragment.getActionMode(), new RoboMenuItem(R.id.action_replace));
    CloudPage.settle(300);
    assertEquals(2, page.playOrder().size());
    // Replace expands Live into c.mp3 and puts it first, so a.mp3 is second.
    assertEquals(a, page.playOrder().get(1));

    // startSelection begins a new selection at b.mp3. Make cache then downloads it in the
    // background, checked up to 100 times at 20 ms each.
    page.fragment.startSelection(page.rows().indexOf("b.mp3"));
    page.fragment.getMultiChoiceModeListener().onActionItemClicked(page.fragment.getActionMode(), new RoboMenuItem(R.id.action_make_cache));
    for (int i = 0; i < 100 && Environments.getMediaFile(context, b) == null; i++) {
      CloudPage.settle(20);
    }
    // The cache file holds the Box file's bytes.
    assertArrayEquals("bb".getBytes("UTF-8"), java.nio.file.Files.readAllBytes(Environments.getCacheFile(context, b).toPath()));

    // Tag search first caches a.mp3, then ends with the searching error toast.
    page.fragment.startSelection(page.rows().indexOf("a.mp3"));
    page.fragment.getMultiChoiceModeListener().onActionItemClicked(page.fragment.getActionMode(), new RoboMenuItem(R.id.action_tag_search));
    CloudPage.settle(300);
    assertNotNull(CacheIndexHelper.getCache(context, a));
    assertEquals(context.getString(R.string.msg_searching_error), ShadowToast.getTextOfLatestToast());
    page.fragment.startSelection(page.rows().indexOf("a.mp3"));
    // Tag edit starts an activity that receives the selected URIs under key.target.uris.
    page.fragment.getMultiChoiceModeListener().onActionItemClicked(page.fragment.getActionMode(), new RoboMenuItem(R.id.action_tag_edit));
    assertArrayEquals(new String[] {a}, shadowOf(page.fragment.getActivity()).getNextStartedActivity()
        .getStringArrayExtra("key.target.uris"));
  }
}
