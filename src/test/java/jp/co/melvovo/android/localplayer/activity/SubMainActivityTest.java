/*
 * Opens SubMainActivity either through a MainActivity drawer row or by naming a list in the
 * intent's "fragment.name" extra. It then checks the title, the fragment shown, back handling and
 * bookmark playback. Robolectric does not run started services, so deliver hands every queued
 * startService intent to the bound service by hand. Because AsyncTasks are made synchronous, each
 * step's effects are visible as soon as it returns.
 */
package jp.co.melvovo.android.localplayer.activity;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import jp.co.melvovo.android.localplayer.PlayerBinding;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.fragment.BaseFragment;
import jp.co.melvovo.android.localplayer.db.provider.PlaylistContentProvider;
import jp.co.melvovo.android.localplayer.fragment.albumart.AlbumArtFragmentTest;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.service.MediaPlayerService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubMainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaPlayerService service;

    @Before
    public void setUp() {
        // Runs every AsyncTask body directly on the calling thread, so list loading finishes
        // inside the call that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = PlayerBinding.bind();
    }

    /** Hands the service what the screens started it with, after the given time. */
    private void deliver(long ms) {
        // Advances the main looper's clock by ms first, so delayed work due within that time runs
        // before the intents are handed over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // Drains the queue of started-service intents, passing each to onStartCommand with start
        // id 1 as the system would.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(i, 0, 1);
        }
        // Runs whatever the service posted while handling those intents.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The sub screen the drawer's row opens. */
    private SubMainActivity openFromDrawer(int row) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView drawer = (RecyclerView) main.findViewById(R.id.drawerListView);
        drawer.measure(0, 0);
        drawer.layout(0, 0, 600, 4000);
        // The click makes the main screen start SubMainActivity; that started intent, with its
        // extras, is then used to build the sub screen.
        drawer.getChildAt(row).performClick();
        SubMainActivity sub = Robolectric.buildActivity(SubMainActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        deliver(0);
        return sub;
    }

    private static RecyclerView list(SubMainActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        // Same 600 by 4000 layout as the drawer, so the list creates a view for each row.
        list.layout(0, 0, 600, 4000);
        return list;
    }

    @Test
    public void bookmarkFromTheDrawerPlaysItsPartOfTheTrack() throws Exception {
        MediaMetaInfo track = (MediaMetaInfo) AlbumArtFragmentTest.track("Song", 10000).getData();
        ContentValues values = new ContentValues();
        values.put("f_uri", track.getUri());
        values.put("f_title", "Song");
        values.put("f_artist", "Singer");
        // Position 3000 ms and duration 2000 ms give the range shown as [00:03 - 00:05]: 3000 ms
        // is 00:03, and 3000 + 2000 = 5000 ms is 00:05.
        values.put("f_position", 3000);
        values.put("f_duration", 2000);
        app.getContentResolver().insert(PlaylistContentProvider.bookmarkUri, values);

        SubMainActivity activity = openFromDrawer(4);
        assertEquals("Bookmark", activity.getTitle().toString());
        RecyclerView list = list(activity);
        assertEquals("Singer [00:03 - 00:05] - file",
                ((TextView) list.getChildAt(0).findViewById(R.id.textContents)).getText().toString());

        list.getChildAt(0).performClick();
        deliver(0);
        assertTrue(service.isPlaying());
        // Playback starts at the bookmark's position; the 500 ms window allows for clock time that
        // passes during delivery.
        assertTrue(service.getPosition() >= 3000 && service.getPosition() < 3500);
        // Two seconds later, the bookmark's duration, playback has stopped near its end: 3000 +
        // 2000 = 5000 ms.
        deliver(2000);
        assertFalse(service.isPlaying());
        assertTrue(service.getPosition() >= 5000 && service.getPosition() < 5500);
    }

    @Test
    public void taskListFromTheDrawer() {
        SubMainActivity activity = openFromDrawer(5);
        assertEquals("Task list", activity.getTitle().toString());
    }

    @Test
    public void everyNamedListOpensUnderItsTitleAndBackClosesTheScreen() {
        String[][] lists = {{"localfile", "SD card"}, {"playlist", "Playlist"}, {"cached", "Cached"},
                {"ampache", "Ampache"}, {"dropbox", "Dropbox"}, {"googledrive", "Google Drive"},
                {"box", "Box"}, {"skydrive", "OneDrive"}};
        for (String[] l : lists) {
            ActivityController<SubMainActivity> controller = Robolectric.buildActivity(SubMainActivity.class,
                    new Intent(app, SubMainActivity.class).putExtra("fragment.name", "fragment.name." + l[0]))
                    .setup();
            SubMainActivity activity = controller.get();
            // The list name is the assertion message, so a failure names the list that broke.
            assertEquals(l[0], l[1], activity.getTitle().toString());
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.contents) instanceof BaseFragment);
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            assertTrue(l[0], activity.isFinishing());
            // Tears each screen down before the next is built, so the loop's activities do not
            // overlap.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void withoutAKnownListNameBackClosesTheScreen() {
        // Both a missing extra and an unrecognised name must still give a screen that back can
        // close.
        for (String name : new String[] {null, "fragment.name.unknown"}) {
            SubMainActivity activity = Robolectric.buildActivity(SubMainActivity.class,
                    new Intent(app, SubMainActivity.class).putExtra("fragment.name", name)).setup().get();
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            assertTrue(name, activity.isFinishing());
        }
    }
}
