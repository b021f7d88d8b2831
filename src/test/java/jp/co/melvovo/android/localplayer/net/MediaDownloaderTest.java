package jp.co.melvovo.android.localplayer.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.util.Environments;

@RunWith(RobolectricTestRunner.class)
public class MediaDownloaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final MediaDownloader downloader = ((MyApplication) context).getMediaDownloader();
    private final List<MediaDownloader.DownloadState> states =
            new CopyOnWriteArrayList<MediaDownloader.DownloadState>();
    private CountDownLatch ended;

    public void onEvent(MediaDownloader.DownloadEvent event) {
        states.add(event.getState());
        if (event.getState() != MediaDownloader.DownloadState.PROGRESS
                && event.getState() != MediaDownloader.DownloadState.ADDED) {
            ended.countDown();
        }
    }

    @Before
    public void setUp() {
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
    public void stoppedQueueWaitsThenCachesEachTrack() throws Exception {
        new BytesSource("dl");
        ended = new CountDownLatch(2);
        downloader.stop();
        Track a = track("stream://dl/30000", 30000);
        downloader.add(a, a.getSize());
        downloader.add(track("stream://dl/100", 0), 0);
        downloader.add(a, a.getSize());
        assertEquals(2, downloader.getTasks().length);
        Thread.sleep(100);
        assertEquals(JobStatus.WAITING_READY, downloader.getJobStatus(a.getUri()));

        downloader.start();
        assertTrue(ended.await(5, TimeUnit.SECONDS));
        assertEquals(0, downloader.getTasks().length);
        assertTrue(states.contains(MediaDownloader.DownloadState.PROGRESS));
        File cache = Environments.getCacheFile(context, a.getUri());
        assertEquals(30000, cache.length());
        assertEquals(cache.getAbsolutePath(),
                CacheIndexHelper.getCache(context, a.getUri()).getFilePath());
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        BytesSource source = new BytesSource("cancel");
        source.gate = new CountDownLatch(1);
        ended = new CountDownLatch(1);
        Track a = track("stream://cancel/30000", 30000);
        downloader.add(a, a.getSize());
        for (int i = 0; i < 100 && source.opened.get() == 0; i++) {
            Thread.sleep(20);
        }
        downloader.cancel(a.getUri());
        source.gate.countDown();
        assertTrue(ended.await(5, TimeUnit.SECONDS));
        assertEquals(MediaDownloader.DownloadState.CANCELLED, states.get(states.size() - 1));
        assertEquals(0, downloader.getTasks().length);
        File cache = Environments.getCacheFile(context, a.getUri());
        for (int i = 0; i < 50 && cache.getParentFile().list().length > 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, cache.getParentFile().list().length);
    }
}
