/*
 * Runs MainActivity with source 8 selected and checks the OneDrive fragment over a temporary
 * folder named in preferences under LiveAuthClient.KEY_FOLDER. start opens the page, expects it to
 * launch SkyDriveAuthActivity for a result, sets that activity up and then hands the fragment a
 * cancelled result. The tests cover listing and opening a playlist, the messages shown when a
 * listed folder or playlist has since been deleted, and queuing a folder's nested tracks. They
 * also cover a folder chosen only after sign-in. row, tap and settle find, lay out and click
 * adapter rows by title and pump the main looper.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.skydrive;

import static jp.co.melvovo.android.localplayer.fragment.clouds.box.BoxLoaderTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.microsoft.live.LiveAuthClient;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import jp.co.melvovo.android.localplayer.PlayerBinding;
import jp.co.melvovo.android.localplayer.activity.MainActivity;
import jp.co.melvovo.android.localplayer.activity.clouds.skydrive.SkyDriveAuthActivity;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.fragment.playlist.PlaylistFragmentTest;
import jp.co.melvovo.android.localplayer.free.R;

/** The OneDrive page (MainActivity's source 8) over the Live SDK replacement's folder. */
@RunWith(RobolectricTestRunner.class)
public class SkyDriveFragmentTest {
    /**
     * Its root becomes the OneDrive folder only once useFolder has stored it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SkyDriveFragment fragment;

    /**
     * Thirty rounds of idling the main looper and sleeping 20 ms, about 600 ms, let background
     * listings post their rows.
     */
    private void settle() {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private String rows() {
        return titles(fragment.adapter.getItems()).toString();
    }

    private android.view.View row(String title) {
        // Starts at 1 when a header view occupies position 0, then walks until the title matches.
        int position = fragment.adapter.getHeaderView() != null ? 1 : 0;
        while (!title.equals(fragment.adapter.getItem(position).getTitle())) {
            position++;
        }
        fragment.recyclerView.scrollToPosition(position);
        // Measure and layout at 480 by 2000 make the recycler bind a view holder for the position;
        // without them findViewHolderForAdapterPosition returns null.
        fragment.recyclerView.measure(0, 0);
        fragment.recyclerView.layout(0, 0, 480, 2000);
        return fragment.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(String title) {
        row(title).performClick();
        settle();
    }

    /** Sets the folder as Settings > OneDrive folder does. */
    private void useFolder() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(LiveAuthClient.KEY_FOLDER, tmp.getRoot().getPath()).commit();
    }

    /** Opens the OneDrive page from the main screen and signs in. */
    private void start() {
        new Setting(RuntimeEnvironment.getApplication()).setSelectedType(8);
        // Set before the activity is built so the first listing already uses sort type 1.
        new Setting(RuntimeEnvironment.getApplication()).setSortType(1);
        PlayerBinding.bind();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        fragment = (SkyDriveFragment) activity.getSupportFragmentManager().getFragments().get(0);
        settle();
        // Takes the intent the page started for a result and checks that it targets the sign-in
        // activity.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SkyDriveAuthActivity.class.getName(), signIn.getComponent().getClassName());
        // The sign-in activity is created and set up with the page's own intent.
        Robolectric.buildActivity(SkyDriveAuthActivity.class, signIn).setup();
        // The result is passed as cancelled with no data; the listings asserted afterwards show
        // the page still loads the folder.
        fragment.onActivityResult(100, Activity.RESULT_CANCELED, null);
        settle();
    }

    @Test
    public void signsInWhenSignedOutThenListsAndOpensPlaylist() throws Exception {
        new File(tmp.getRoot(), "Live").mkdir();
        new File(tmp.getRoot(), "Live/b.mp3").createNewFile();
        new File(tmp.getRoot(), "a.mp3").createNewFile();
        useFolder();
        start();
        assertEquals("[Live, a.mp3, null]", rows()); // case-sensitive names

        // Row 1 is a.mp3; its URI is written into a playlist inside Live after the first listing,
        // so it is read when Live is opened.
        String uri = ((jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo) fragment.adapter.getItems().get(1).getData()).getUri();
        Files.write(new File(tmp.getRoot(), "Live/list.m3u").toPath(), (uri + "\n").getBytes());
        tap("Live");
        assertEquals("[Back, Live, b.mp3, list.m3u, null]", rows());
        tap("list.m3u");
        // The playlist in Live resolves to the top-level a.mp3 through its URI.
        assertEquals("[Back, list.m3u, a.mp3, null]", rows());
    }

    @Test
    public void aFolderOrPlaylistThatCannotBeReadIsToldApartFromAnEmptyOne() throws Exception {
        new File(tmp.getRoot(), "Live").mkdir();
        new File(tmp.getRoot(), "list.m3u").createNewFile();
        useFolder();
        start();
        assertEquals("[Live, list.m3u, null]", rows());
        // The folder is deleted after it was listed, so its row stays but opening it fails; the
        // toast must name the failure rather than show an empty folder.
        new File(tmp.getRoot(), "Live").delete();
        tap("Live");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("resource_not_found"));
        tap("Back");
        // A playlist deleted after listing gives a different message, one that contains "has no
        // content".
        new File(tmp.getRoot(), "list.m3u").delete();
        tap("list.m3u");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("has no content"));
        // The page's view comes back after the pager has destroyed it.
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) fragment.getActivity().findViewById(R.id.pager);
        // Switching to page 2 and back without animation lets the pager destroy and recreate this
        // page's view.
        pager.setCurrentItem(2, false);
        pager.setCurrentItem(0, false);
        settle();
        assertEquals(pager, fragment.getView().getParent());
    }

    @Test
    public void checkedFolderPlaysItsTracksAndItsSubfolders() throws Exception {
        new File(tmp.getRoot(), "Live/Deep").mkdirs();
        new File(tmp.getRoot(), "Live/b.mp3").createNewFile();
        new File(tmp.getRoot(), "Live/Deep/c.mp3").createNewFile();
        useFolder();
        start();
        // The long click checks Live, and replace expands it into its tracks and those of its
        // subfolders.
        row("Live").performLongClick();
        fragment.getMultiChoiceModeListener().onActionItemClicked(fragment.getActionMode(), new RoboMenuItem(R.id.action_replace));
        settle();
        // Ordered by f_index, Deep's c.mp3 comes before Live's own b.mp3.
        assertEquals("[c.mp3, b.mp3]", PlaylistFragmentTest.titles(PlayOrderContentProvider.PLAYORDER_URI, "f_index").toString());
    }

    @Test
    public void folderChosenAfterSignInIsListed() throws Exception {
        new File(tmp.getRoot(), "a.mp3").createNewFile();
        start();
        // With no folder set, the page shows no rows at all, not even the trailing row.
        assertEquals("[]", rows());
        useFolder();
        // Reload after useFolder makes the page list the folder that was set after sign-in.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_reload));
        settle();
        assertEquals("[a.mp3, null]", rows());
    }
}
