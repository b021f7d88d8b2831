/*
 * Tests StreamMediaServer, which serves stream URIs over local HTTP. The first test puts a stream
 * track in the play order and starts MediaPlayerService with a "playpause" intent. It then fetches
 * the whole body and a Range tail from the server's URL. Because the source is opened only once,
 * the second request must have been served from the cache file. The second test uses a source that
 * fails halfway and expects no cache file to be left. tearDown stops the server after each test.
 */
package jp.co.melvovo.android.localplayer.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.service.MediaPlayerService;
import jp.co.melvovo.android.localplayer.util.Environments;

@RunWith(RobolectricTestRunner.class)
public class StreamMediaServerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        StreamMediaServer.stop(context);
    }

    /**
     * Reads the whole body, then expects 200 for a plain request and 206 for a ranged one. Errors
     * from opening or reading pass out as IOException.
     */
    private static byte[] get(String url, String range) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            c.setRequestProperty("Range", range);
        }
        InputStream in = c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        assertEquals(range == null ? 200 : 206, c.getResponseCode());
        return out.toByteArray();
    }

    @Test
    public void streamTrackPlaysThroughTheServerAndNextPlayReadsTheCacheFile() throws Exception {
        BytesSource source = new BytesSource("server");
        String uri = StreamCacheClient.SCHEME + "://server/5000";
        ContentValues values = new ContentValues();
        // Index 0 makes this the first entry of the play order.
        values.put("f_index", 0);
        values.put("f_uri", uri);
        values.put("f_title", "Song");
        context.getContentResolver().insert(PlayOrderContentProvider.PLAYORDER_URI, values);
        // The local HTTP address the server exposes for this stream URI; both the player and the
        // requests below use it.
        String url = StreamMediaServer.getUrl(context, uri);
        // Robolectric's MediaPlayer plays only the data source it is told of, and reads no bytes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(url)),
                new ShadowMediaPlayer.MediaInfo(3000, 0));

        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class,
                new Intent("playpause")).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertArrayEquals(BytesSource.bytes(5000), get(url, null));
        File cache = Environments.getCacheFile(context, uri);
        // The full request left a 5000-byte cache file that is recorded in the cache index.
        assertEquals(5000, cache.length());
        assertEquals(cache.getAbsolutePath(), CacheIndexHelper.getCache(context, uri).getFilePath());

        // bytes=4000- asks for offset 4000 to the end, that is, the last 1000 bytes.
        byte[] tail = get(url, "bytes=4000-");
        assertArrayEquals(Arrays.copyOfRange(BytesSource.bytes(5000), 4000, 5000), tail);
        // One open across both requests: the ranged read did not go back to the source.
        assertEquals(1, source.opened.get());
    }

    @Test
    public void brokenFetchLeavesNoCacheFile() throws Exception {
        BytesSource source = new BytesSource("broken");
        source.failHalfway = true;
        String uri = StreamCacheClient.SCHEME + "://broken/5000";
        // With 5000 bytes, the source fails after 3072 have been read. Any IOException on the
        // client is swallowed, since only the cache folder is checked afterwards.
        try {
            get(StreamMediaServer.getUrl(context, uri), null);
        } catch (IOException expected) {
        }
        File cache = Environments.getCacheFile(context, uri);
        // Polls up to 50 × 20 ms = 1 s for a partly written file to be removed.
        for (int i = 0; i < 50 && cache.getParentFile().list().length > 0; i++) {
            Thread.sleep(20);
        }
        assertFalse(cache.exists());
        assertEquals(0, cache.getParentFile().list().length);
    }
}
