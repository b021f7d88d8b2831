/*
 * Runs the cache deletion task end to end on a mixed index: a streamed entry with its cache file,
 * a cache file with no index row, a local row whose file is gone, and a local row whose file
 * exists. Afterwards it checks the files, the index rows, the event the task posts, the toast and
 * the stream server. The test registers itself on the default EventBus around the run, so onEvent
 * captures the UpdateCacheEvent.
 */
package jp.co.melvovo.android.localplayer.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.fragment.cachelist.UpdateCacheEvent;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.net.StreamMediaServer;
import jp.co.melvovo.android.localplayer.util.Environments;

@RunWith(RobolectricTestRunner.class)
public class DeleteCacheFileTaskTest {
    private UpdateCacheEvent event;

    /**
     * EventBus calls this on delivery, and the last event received is kept for the assertions.
     */
    public void onEvent(UpdateCacheEvent event) {
        this.event = event;
    }

    /**
     * Creates an empty file and inserts a cache index row for it, so the task has both a file and
     * a row to act on.
     */
    private void index(Activity activity, String uri, File file) throws IOException {
        file.createNewFile();
        ContentValues values = new ContentValues();
        values.put("f_uri", uri);
        values.put("f_filepath", file.getAbsolutePath());
        activity.getContentResolver().insert(PlayOrderContentProvider.CACHE_INDEX_URI, values);
    }

    @Test
    public void stopsServerRemovesCacheFilesAndTidiesIndex() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String stream = "stream://cloud/1";
        File cache = Environments.getCacheFile(activity, stream);
        index(activity, stream, cache);
        // This file has no index row, and it must still be deleted, so the task cannot work from
        // the index alone.
        File stray = Environments.getCacheFile(activity, "stream://cloud/2");
        stray.createNewFile();
        File gone = new File(activity.getFilesDir(), "gone.mp3");
        index(activity, Uri.fromFile(gone).toString(), gone);
        // Deleting the file after indexing leaves a row pointing at nothing; the expected outcome
        // is that this row is removed.
        gone.delete();
        File kept = new File(activity.getFilesDir(), "kept.mp3");
        index(activity, Uri.fromFile(kept).toString(), kept);
        // The server URL is taken before the task runs; afterwards opening it must fail, which
        // shows the task stopped the server.
        URL server = new URL(StreamMediaServer.getUrl(activity, stream));
        EventBus.getDefault().register(this);

        DeleteCacheFileTask task = new DeleteCacheFileTask(activity);
        task.execute();
        // get() waits for the background work, and the following idle runs the completion steps on
        // the main thread that post the event and the toast.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.getDefault().unregister(this);

        assertFalse(cache.exists());
        assertFalse(stray.exists());
        // The streamed entry's row survives with its path cleared, the gone file's row is removed,
        // and the existing file's row keeps its path.
        assertNull(CacheIndexHelper.getCache(activity, stream).getFilePath());
        assertNull(CacheIndexHelper.getCache(activity, Uri.fromFile(gone).toString()));
        assertEquals(kept.getAbsolutePath(),
                CacheIndexHelper.getCache(activity, Uri.fromFile(kept).toString()).getFilePath());
        assertTrue(event.needsReload());
        assertEquals(activity.getString(R.string.msg_delete_successful),
                ShadowToast.getTextOfLatestToast());
        try {
            server.openStream();
            fail("server still running");
        } catch (IOException expected) {
        }
    }
}
