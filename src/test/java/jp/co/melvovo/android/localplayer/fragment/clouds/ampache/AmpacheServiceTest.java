/*
 * Tests AmpacheService and AmpacheLoader directly against a local AmpacheServer started over a
 * temporary folder for each test. It covers the handshake and error answers, and a session renewed
 * after a server restart. It also covers loader paging, with results caught by a main-looper
 * Handler, and recognition of date queries in the locale's date format. The last test checks that
 * a song's bytes read through StreamCacheClient equal the file on disk.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.ampache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import ampache.AmpacheServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheSong;
import jp.co.melvovo.android.localplayer.net.StreamCacheClient;

@RunWith(RobolectricTestRunner.class)
public class AmpacheServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AmpacheServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = AmpacheFixture.start(tmp.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void handshakeGivesATokenAndErrorAnswersFail() throws Exception {
        String url = AmpacheFixture.url(server);
        // Returns a 32-character token even with a trailing slash on the server URL.
        assertEquals(32, AmpacheService.handshake(url + "/", "/server/xml.server.php", "user", "pw").length());
        try {
            AmpacheService.handshake(url, "/server/xml.server.php", "user", "wrong");
            fail();
        } catch (IOException e) {
            // A rejected password surfaces as an IOException carrying the server's message.
            assertTrue(e.getMessage().contains("Invalid Username/Password"));
        }
        AmpacheService service = AmpacheFixture.signIn(server, 100);
        try {
            // An unknown method name also fails, with the server's error text as the exception
            // message.
            service.request("no_such_list", null, 0, 10);
            fail();
        } catch (IOException e) {
            assertEquals("Invalid Request", e.getMessage());
        }
        // a session the server no longer knows is renewed by a new handshake
        server.stop();
        // Restarted on the same port over the same folder, so the stored server URL still reaches
        // it, but the new instance holds no sessions.
        server = new AmpacheServer(tmp.getRoot(), server.getListeningPort(), "user", "pw");
        server.start();
        // The folder holds two songs, a.mp3 and b.mp3.
        assertEquals(2, service.request("songs", null, 0, 10).objects.size());
    }

    /**
     * Runs an AmpacheLoader on the test thread with a fresh sign-in at the given page limit.
     * Messages with what 1102 or 1103 reach the Handler once the main looper is idled, and the
     * first one's object is returned as a SearchResult.
     */
    private SearchResult load(RecyclerItem item, String query, int limit) {
        final List<Object> results = new ArrayList<Object>();
        Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 1102 || msg.what == 1103) {
                    results.add(msg.obj);
                }
                return true;
            }
        });
        new AmpacheLoader(context, handler, AmpacheFixture.signIn(server, limit), item, query, limit).run();
        shadowOf(Looper.getMainLooper()).idle();
        // Throws IndexOutOfBoundsException if no message of those kinds was sent.
        return (SearchResult) results.get(0);
    }

    @Test
    public void pagingGoesOnUntilAShortPage() throws Exception {
        // With this category stored, the loader lists songs, as the AmpacheSong cast below shows.
        new jp.co.melvovo.android.localplayer.core.setting.Setting(context).setAmpacheCategory(3);
        // A limit of 1 makes each page one item long: pages of 1, 1 and then 0 end the paging, so
        // both songs are collected.
        SearchResult result = load(null, null, 1);
        assertEquals(2, result.items.size());
        AmpacheSong song = (AmpacheSong) result.items.get(1).getData();
        assertEquals("Beta", song.title);
        assertEquals(StreamCacheClient.SCHEME + "://ampache/" + song.id, song.getUri());
        // Both songs are also written to the provider's Ampache song table.
        assertEquals(2, CacheIndexHelper.getCount(context, PlayOrderContentProvider.AMPACHE_SONG_URI, null, null));
    }

    @Test
    public void aDateQueryIsRecognised() {
        // Formats the fixture's 2020 timestamp in the locale's date format. parseDate accepts that
        // string but returns null for it with trailing text or for a plain word.
        String date = android.text.format.DateFormat.getDateFormat(context).format(new Date(AmpacheFixture.OLD));
        assertNotNull(AmpacheLoader.parseDate(context, date));
        assertNull(AmpacheLoader.parseDate(context, date + "x"));
        assertNull(AmpacheLoader.parseDate(context, "Alpha"));
    }

    @Test
    public void songBytesReachTheStreamServer() throws Exception {
        // Finds Beta by a search request; its size gives the number of bytes to read.
        AmpacheSong beta = (AmpacheSong) AmpacheFixture.signIn(server, 100)
                .request("search_songs", "beta", 0, 10).objects.get(0);
        try (InputStream in = StreamCacheClient.openCachingStream(context,
                StreamCacheClient.SCHEME + "://ampache/" + beta.id, beta)) {
            byte[] bytes = new byte[(int) beta.size];
            // readFully throws EOFException if the stream ends before size bytes, so this also
            // checks the length.
            new java.io.DataInputStream(in).readFully(bytes);
            assertArrayEquals(Files.readAllBytes(new File(tmp.getRoot(), "b.mp3").toPath()), bytes);
        }
    }
}
