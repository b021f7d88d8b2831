/*
 * Keeps a list of download tasks for stream tracks and runs them on a JobManager with a single
 * consumer. add builds a DownloadTask, records it in the list and queues it. When the job runs,
 * onRun calls download, which reads the track through StreamCacheClient's caching stream, so the
 * bytes land in the track's cache file, posts progress while reading, and then removes the task
 * from the list. cancel flags the task and drops it from the list, and the read loop checks that
 * flag. Every access to the list is synchronized on the downloader.
 */
package jp.co.melvovo.android.localplayer.net;

import android.content.Context;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.JobStatus;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.config.Configuration;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheSong;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.LogUtil;

/**
 * Downloads stream tracks into their cache files ahead of play, one at a time, on a job queue.
 * Each change is posted as a DownloadEvent on MyApplication.getEventBus().
 */
public class MediaDownloader {
    private static final String TAG = MediaDownloader.class.getSimpleName();

    /**
     * add posts ADDED and cancel posts CANCELLED; download posts PROGRESS, COMPLETED and FAILED.
     */
    public enum DownloadState {
        ADDED, PROGRESS, COMPLETED, CANCELLED, FAILED
    }

    public static class DownloadEvent {
        private final DownloadState state;
        private final DownloadTask task;

        public DownloadEvent(DownloadState state, DownloadTask task) {
            this.state = state;
            this.task = task;
        }

        public DownloadState getState() {
            return state;
        }

        public DownloadTask getTask() {
            return task;
        }
    }

    /**
     * An inner class, so that onRun can reach the downloader's download method and its context.
     */
    public class DownloadTask extends Job implements RecyclerItem.IRecyclerItem {
        private final transient ITrack track;
        private final long size;
        private final long createdTime = System.currentTimeMillis();
        /**
         * The id that addJob returned; getJobStatus looks the job up by it.
         */
        private long jobId;
        /**
         * Written on the job thread while other threads read it, hence volatile.
         */
        private volatile int progress = -1;
        /**
         * Set by cancel on another thread; download checks it before opening the stream and before
         * each read.
         */
        private volatile boolean cancelled;

        DownloadTask(ITrack track, long size) {
            super(new Params(1));
            this.track = track;
            this.size = size;
        }

        /**
         * The track's URI, which tells the task apart from the other queued ones.
         */
        public String getName() {
            return track.getUri();
        }

        /**
         * Returns the same value as getName: findTask matches tasks by this value, and cancel
         * matches them by the name.
         */
        public String getPath() {
            return track.getUri();
        }

        /**
         * Percent done; negative while unknown.
         */
        public int getProgress() {
            return progress;
        }

        public long getCreatedTime() {
            return createdTime;
        }

        @Override
        public RecyclerItem.RecyclerItemType getType() {
            return RecyclerItem.RecyclerItemType.MediaItem;
        }

        @Override
        public String getLabel() {
            // Falls back to the URI when the track has no title.
            return track.getTitle() != null ? track.getTitle() : track.getUri();
        }

        @Override
        public void onAdded() {
        }

        @Override
        public void onRun() throws Throwable {
            download(this);
        }

        @Override
        protected void onCancel() {
        }

        @Override
        protected boolean shouldReRunOnThrowable(Throwable throwable) {
            // A job that throws is not run again.
            return false;
        }
    }

    private final Context context;
    private final JobManager jobManager;
    private final List<DownloadTask> tasks = new ArrayList<DownloadTask>();
    private volatile boolean running = true;

    public MediaDownloader(Context context) {
        this.context = context.getApplicationContext();
        // A single consumer means at most one download runs at a time.
        jobManager = new JobManager(this.context, new Configuration.Builder(this.context)
                .id("downloader").maxConsumerCount(1).build());
    }

    /**
     * Queues a download of the track, unless it is cached or queued already. A Track's size
     * or a cloud list row's file size gives the progress; without it the progress stays unknown.
     */
    public synchronized void add(ITrack track) {
        // A URI that is already cached or already listed is skipped, so adding the same track
        // twice posts no second ADDED.
        if (Environments.getCacheFile(context, track.getUri()).exists()
                || findTask(track.getUri()) != null) {
            return;
        }
        // For example, a Track of 4,000,000 bytes gives that size as the total; any other kind of
        // ITrack gives 0.
        DownloadTask task = new DownloadTask(track,
                track instanceof Track ? ((Track) track).getSize()
                        : track instanceof MediaMetaInfo ? ((MediaMetaInfo) track).getFileSize()
                        : track instanceof AmpacheSong ? ((AmpacheSong) track).size : 0);
        tasks.add(task);
        // jobId is set while the lock is still held, so getJobStatus never sees this task without
        // it.
        task.jobId = jobManager.addJob(task);
        post(DownloadState.ADDED, task);
    }

    public synchronized DownloadTask[] getTasks() {
        // Returns a copy, so callers can iterate over it while tasks are added or removed.
        return tasks.toArray(new DownloadTask[tasks.size()]);
    }

    /**
     * The job state of the URI's download; UNKNOWN when none is queued.
     */
    public synchronized JobStatus getJobStatus(String uri) {
        DownloadTask task = findTask(uri);
        // Also UNKNOWN once a finished or cancelled task has left the list.
        return task == null ? JobStatus.UNKNOWN : jobManager.getJobStatus(task.jobId, false);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Resumes the queue.
     */
    public void start() {
        running = true;
        jobManager.start();
    }

    /**
     * Pauses the queue; a download under way goes on to its end.
     */
    public void stop() {
        running = false;
        jobManager.stop();
    }

    /**
     * Cancels the task of that name; a partial file is deleted.
     */
    public void cancel(String name) {
        // The lookup and the removal happen under the lock, and the event is posted outside it.
        // The job stays queued, and when it runs, download sees the flag and returns.
        DownloadTask task = null;
        synchronized (this) {
            for (DownloadTask t : tasks) {
                if (t.getName().equals(name)) {
                    task = t;
                    break;
                }
            }
            if (task == null) {
                return;
            }
            task.cancelled = true;
            tasks.remove(task);
        }
        post(DownloadState.CANCELLED, task);
    }

    private DownloadTask findTask(String uri) {
        for (DownloadTask task : tasks) {
            if (task.getPath().equals(uri)) {
                return task;
            }
        }
        return null;
    }

    private void download(DownloadTask task) {
        // A task cancelled before its turn returns here without opening the stream, and posts
        // nothing more.
        if (task.cancelled) {
            return;
        }
        // The outcome stays FAILED unless the loop ends without an IOException.
        DownloadState end = DownloadState.FAILED;
        InputStream in = null;
        try {
            in = StreamCacheClient.openCachingStream(context, task.getPath(), task.track);
            byte[] buffer = new byte[8192];
            long done = 0;
            int n;
            // The flag is checked before each read, so a cancel stops the copy within one
            // 8192-byte buffer. The stream is then closed before its end, so no cache file is
            // kept.
            while (!task.cancelled && (n = in.read(buffer)) != -1) {
                done += n;
                // With a size of 1,000,000, 250,000 bytes read gives 25. The value is capped at
                // 100 when more bytes arrive than the size says, and stays -1 when the size is 0.
                // PROGRESS is posted only when the percent changes.
                int percent = task.size > 0 ? (int) Math.min(100, done * 100 / task.size) : -1;
                if (percent != task.progress) {
                    task.progress = percent;
                    post(DownloadState.PROGRESS, task);
                }
            }
            end = task.cancelled ? DownloadState.CANCELLED : DownloadState.COMPLETED;
        } catch (IOException e) {
            LogUtil.error(TAG, task.getPath(), e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LogUtil.error(TAG, task.getPath(), e);
                }
            }
        }
        synchronized (this) {
            // Leaving the list lets add queue the URI again after a failure; after a success, add
            // refuses it because its cache file now exists.
            tasks.remove(task);
        }
        // A cancelled task is not posted again, because cancel posted CANCELLED already.
        if (end != DownloadState.CANCELLED) {
            post(end, task);
        }
    }

    private void post(DownloadState state, DownloadTask task) {
        // Events go to the application's own bus, not to EventBus.getDefault.
        MyApplication.getEventBus().post(new DownloadEvent(state, task));
    }
}
