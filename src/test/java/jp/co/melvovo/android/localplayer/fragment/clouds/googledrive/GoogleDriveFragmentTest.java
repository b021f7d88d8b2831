/*
 * Runs MainActivity with source 7 selected against a DriveServer that serves a temporary folder on
 * 127.0.0.1. It then browses, sorts, plays from and sets home on the Google Drive fragment. The
 * server's root URL is stored under GoogleDriveService.KEY_URL before the activity is built, so
 * the fragment's first load reaches it. settle pumps the main looper while background loads post
 * their results, and rows and tap read and click adapter rows by title.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.googledrive;

import static jp.co.melvovo.android.localplayer.fragment.clouds.box.BoxLoaderTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import drivestub.DriveServer;
import jp.co.melvovo.android.localplayer.PlayerBinding;
import jp.co.melvovo.android.localplayer.activity.MainActivity;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.free.R;

/** The Google Drive page (MainActivity's source 7) against the replacement Drive server. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveFragmentTest {
    /**
     * The temporary folder's contents are what the server lists, and the folder is deleted after
     * each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DriveServer server;
    private GoogleDriveFragment fragment;

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Thirty rounds of idling the main looper and sleeping 20 ms give background loads about 600
     * ms; an interrupt is rethrown unchecked.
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

    private List<String> rows() {
        return titles(fragment.adapter.getItems());
    }

    private void tap(String title) {
        // Starts at 1 when the adapter has a header view, since position 0 then holds the header.
        int position = fragment.adapter.getHeaderView() != null ? 1 : 0;
        while (!title.equals(fragment.adapter.getItem(position).getTitle())) {
            position++;
        }
        fragment.recyclerView.scrollToPosition(position);
        // Measuring and laying out at 480 by 2000 makes the recycler create a view holder for the
        // scrolled-to position; without layout, findViewHolderForAdapterPosition returns null.
        fragment.recyclerView.measure(0, 0);
        fragment.recyclerView.layout(0, 0, 480, 2000);
        fragment.recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    @Test
    public void pageListsOpensSortsAndPlays() throws Exception {
        new File(tmp.getRoot(), "Rock").mkdir();
        new File(tmp.getRoot(), "Rock/c.mp3").createNewFile();
        new File(tmp.getRoot(), "b.mp3").createNewFile();
        new File(tmp.getRoot(), "a.mp3").createNewFile();
        // a.mp3 is dated far older than the files created during the test, so date sort puts it
        // last.
        new File(tmp.getRoot(), "a.mp3").setLastModified(1000000000000L);
        // Port 0 lets the server take any free port, which getRootUrl then reports.
        server = new DriveServer(tmp.getRoot(), "127.0.0.1", 0);
        server.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(GoogleDriveService.KEY_URL, server.getRootUrl()).commit();
        new Setting(RuntimeEnvironment.getApplication()).setSelectedType(7);
        // Set before the activity is built so the first listing already uses sort type 1.
        new Setting(RuntimeEnvironment.getApplication()).setSortType(1);
        PlayerBinding.bind();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Because source 7 is selected, the first fragment is the Google Drive page.
        fragment = (GoogleDriveFragment) activity.getSupportFragmentManager().getFragments().get(0);
        settle();
        // Under sort type 1 the two files come before the folder Rock.
        assertEquals("[a.mp3, b.mp3, Rock, null]", rows().toString());

        tap("Rock");
        assertEquals("[Back, Rock, c.mp3, null]", rows().toString());
        tap("Back");
        // Date sort puts the oldest file, a.mp3, last at index 2.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_sort_type_date));
        settle();
        assertEquals("a.mp3", rows().get(2)); // oldest last

        tap("b.mp3");
        // Tapping b.mp3 writes it into the play order, whose first row is read back by title.
        Cursor c = activity.getContentResolver().query(PlayOrderContentProvider.PLAYORDER_URI,
                new String[] {"f_title"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("b.mp3", c.getString(0));
        c.close();

        // Set home stores the page's source number, 7, as the home type.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_set_home));
        assertEquals(7, new Setting(activity).getHomeType());
    }
}
