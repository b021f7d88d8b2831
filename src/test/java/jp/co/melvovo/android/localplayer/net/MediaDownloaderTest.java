/*
 * Robolectric tests of the application's MediaDownloader. The test instance registers on the event
 * bus and records every DownloadEvent state. Any state other than PROGRESS or ADDED counts down
 * ended. So each test sets ended to the number of downloads it expects to finish or be cancelled,
 * and then waits on it. Bytes come from BytesSource hosts, and the tests poll with short sleeps
 * because downloads run off the test thread. taskList hosts a TasklistFragment in MainActivity so
 * rows can be clicked.
 */
package jp.co.melvovo.android.localplayer.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.path.android.jobqueue.JobStatus;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.fragment.clouds.CloudPage;
import jp.co.melvovo.android.localplayer.fragment.tasklist.TasklistFragment;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.MediaSelectActionTask;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.util.Environments;

@RunWith(RobolectricTestRunner.class)
public class MediaDownloaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final MediaDownloader downloader = ((MyApplication) context).getMediaDownloader();
    /**
     * Events can be added from download threads while the test thread reads the list; the
     * copy-on-write list allows that.
     */
    private final List<MediaDownloader.DownloadState> states =
            new CopyOnWriteArrayList<MediaDownloader.DownloadState>();
    private CountDownLatch ended;

    /**
     * Called by the bus for each DownloadEvent. Before anything is posted, the test must have set
     * ended.
     */
    public void onEvent(MediaDownloader.DownloadEvent event) {
        states.add(event.getState());
        if (event.getState() != MediaDownloader.DownloadState.PROGRESS
                && event.getState() != MediaDownloader.DownloadState.ADDED) {
            ended.countDown();
        }
    }

    @Before
    public void setUp() {
        // Registered for each test and unregistered after it, so an earlier test instance does not
        // keep receiving events from the bus.
        MyApplication.getEventBus().register(this);
    }

    @After
    public void tearDown() {
        MyApplication.getEventBus().unregister(this);
    }

    private static Track track(String uri, long size) {
        Track track = new Track();
        track.setUri(uri);
        track.setTitle(uri);
        track.setSize(size);
        return track;
    }

    @Test
    public void makeCacheQueuesStreamTracksThatWaitWhileStoppedThenCache() throws Exception {
        new BytesSource("dl");
        // Two, because only two of the three selected items are stream tracks.
        ended = new CountDownLatch(2);
        // With the downloader stopped, queued jobs must stay waiting until start is called.
        downloader.stop();
        Track a = track("stream://dl/30000", 30000);
        // get blocks until the selection task has queued its work.
        new MediaSelectActionTask(context, null, null).execute(new RecyclerItem(a),
                new RecyclerItem(track("stream://dl/100", 0)),
                new RecyclerItem(track("file:///music/a.mp3", 0))).get();
        assertEquals(2, downloader.getTasks().length);
        // Gives the job queue a moment to settle before its status is read.
        Thread.sleep(100);
        assertEquals(JobStatus.WAITING_READY, downloader.getJobStatus(a.getUri()));

        downloader.start();
        assertTrue(ended.await(5, TimeUnit.SECONDS));
        assertEquals(0, downloader.getTasks().length);
        assertTrue(states.contains(MediaDownloader.DownloadState.PROGRESS));
        File cache = Environments.getCacheFile(context, a.getUri());
        // All 30000 bytes reached the cache file, and the cache index points at that same file.
        assertEquals(30000, cache.length());
        assertEquals(cache.getAbsolutePath(),
                CacheIndexHelper.getCache(context, a.getUri()).getFilePath());
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        BytesSource source = new BytesSource("cancel");
        // The closed gate keeps the stream from yielding bytes, so the cancel arrives while the
        // download is under way.
        source.gate = new CountDownLatch(1);
        ended = new CountDownLatch(1);
        Track a = track("stream://cancel/30000", 30000);
        downloader.add(a);
        // Waits up to 100 × 20 ms = 2 s for the download to open its stream.
        for (int i = 0; i < 100 && source.opened.get() == 0; i++) {
            Thread.sleep(20);
        }
        downloader.cancel(a.getUri());
        // Releases the blocked read, so the job can see that it was cancelled and end.
        source.gate.countDown();
        assertTrue(ended.await(5, TimeUnit.SECONDS));
        assertTrue(states.contains(MediaDownloader.DownloadState.CANCELLED));
        assertEquals(0, downloader.getTasks().length);
        File cache = Environments.getCacheFile(context, a.getUri());
        // Removing the file may lag the event; this polls up to 50 × 20 ms = 1 s for the cache
        // folder to empty.
        for (int i = 0; i < 50 && cache.getParentFile().list().length > 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, cache.getParentFile().list().length);
    }

    /** Waits for the list to reload to the given number of tasks and returns the names it shows. */
    private static List<String> shownTasks(RecyclerView list, int count) throws InterruptedException {
        List<String> names = null;
        for (int i = 0; i < 100 && (names == null || names.size() != count); i++) {
            Thread.sleep(20);
            names = shownTasks(list);
        }
        return names;
    }

    private static List<String> shownTasks(RecyclerView list) {
        // Idles the main looper for pending reloads, then measures and lays out at 600 × 4000.
        // This makes the RecyclerView create its child views, and only children with a cancel
        // button count as task rows.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(0, 0);
        list.layout(0, 0, 600, 4000);
        List<String> names = new java.util.ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.buttonCancel) != null) {
                names.add(((TextView) list.getChildAt(i).findViewById(R.id.textName)).getText().toString());
            }
        }
        return names;
    }

    private static FragmentActivity taskList() {
        jp.co.melvovo.android.localplayer.PlayerBinding.bind();
        // A host whose list page is empty, as the task list's own screen is.
        new jp.co.melvovo.android.localplayer.core.setting.Setting(RuntimeEnvironment.getApplication()).setSelectedType(3);
        FragmentActivity activity = Robolectric.setupActivity(jp.co.melvovo.android.localplayer.activity.MainActivity.class);
        // commitNow makes the fragment's views exist by the time the activity is returned.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, TasklistFragment.newInstance(0)).commitNow();
        return activity;
    }

    @Test
    public void cancelOnARowStopsThatTaskThoughTitlesAreShared() throws Exception {
        new BytesSource("same");
        ended = new CountDownLatch(1);
        // Stopped, so both tasks stay queued and show in the list.
        downloader.stop();
        Track a = track("stream://same/100", 100);
        Track b = track("stream://same/200", 200);
        a.setTitle("a.mp3");
        // Identical titles mean the rows cannot be told apart by text, so a cancel must act on its
        // own row's task.
        b.setTitle("a.mp3");
        downloader.add(a);
        // Spaces the two adds apart so b is clearly the newer task.
        Thread.sleep(5);
        downloader.add(b);
        RecyclerView list = (RecyclerView) taskList().findViewById(R.id.recycler);
        assertEquals(java.util.Arrays.asList("a.mp3", "a.mp3"), shownTasks(list, 2));

        // The first row is the newest task, b.
        list.getChildAt(0).findViewById(R.id.buttonCancel).performClick();
        assertEquals(1, shownTasks(list, 1).size());
        // The task left is a, so the click cancelled b itself and not just the first task with a
        // matching title.
        assertEquals(a.getUri(), downloader.getTasks()[0].getPath());
    }

    @Test
    public void makeCacheOnBoxAndDropboxRowsPostsTheirProgress() throws Exception {
        // Stores a token under the Dropbox key so the Dropbox page can load.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key.dropbox.token", "t").commit();
        // Source 5 reads its file from a "Box" folder and source 6 from a "Dropbox" folder, as the
        // path below shows.
        for (int source : new int[] {5, 6}) {
            jp.co.melvovo.android.localplayer.fragment.clouds.box.BoxLoaderTest.write(new File(
                    android.os.Environment.getExternalStorageDirectory(), (source == 5 ? "Box" : "Dropbox") + "/b.mp3"), "bb", 0);
            // States and the latch are reset on each pass, so the second source is judged on its
            // own events.
            states.clear();
            ended = new CountDownLatch(1);
            CloudPage page = new CloudPage(source);
            // Selects the b.mp3 row and then fires the make-cache action from the selection's
            // action mode.
            page.fragment.startSelection(page.rows().indexOf("b.mp3"));
            page.fragment.getMultiChoiceModeListener().onActionItemClicked(page.fragment.getActionMode(), new RoboMenuItem(R.id.action_make_cache));
            assertTrue(ended.await(5, TimeUnit.SECONDS));
            assertTrue(states.contains(MediaDownloader.DownloadState.PROGRESS));
        }
    }

    @Test
    public void taskListShowsQueuedDownloadsCancelsOneAndStartsTheQueue() throws Exception {
        new BytesSource("list");
        // Two end events: one for the cancelled task and one for the task that completes once the
        // queue starts.
        ended = new CountDownLatch(2);
        downloader.stop();
        downloader.add(track("stream://list/100", 100));
        Thread.sleep(5);
        downloader.add(track("stream://list/200", 200));
        FragmentActivity activity = taskList();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Newest first.
        assertEquals(java.util.Arrays.asList("stream://list/200", "stream://list/100"), shownTasks(list, 2));

        // Finds the row by its shown name rather than by position before clicking its cancel
        // button.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.textName);
            if (name != null && "stream://list/100".equals(name.getText().toString())) {
                list.getChildAt(i).findViewById(R.id.buttonCancel).performClick();
            }
        }
        assertEquals(java.util.Arrays.asList("stream://list/200"), shownTasks(list, 1));

        // The play/stop menu item starts the queue; the remaining task then downloads and the list
        // empties.
        shadowOf(activity).clickMenuItem(R.id.action_play_stop);
        assertTrue(downloader.isRunning());
        assertEquals(0, shownTasks(list, 0).size());
    }
}
