/*
 * Exercises GoogleDriveLoader and StreamMediaServer against a DriveServer serving a fresh
 * temporary folder for each test. setUp builds a subfolder, two audio files of set sizes and dates
 * and a text file, then stores the server URL in preferences for the application's
 * GoogleDriveService. load runs a new loader synchronously on the test thread, with null for the
 * top folder or a returned item to open. The tests cover sorting and subfolders, playlist
 * resolution with byte streaming and caching, and an unknown folder id.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.googledrive;

import static jp.co.melvovo.android.localplayer.fragment.clouds.box.BoxLoaderTest.titles;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import drivestub.DriveServer;
import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.FolderItem;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.net.StreamMediaServer;
import jp.co.melvovo.android.localplayer.util.Environments;

/** The loader and the stream source against the replacement Drive server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The application's own service instance is used, so it reads the server URL stored in
     * preferences.
     */
    private final GoogleDriveService service = ((MyApplication) context).getGoogleDriveService();
    private DriveServer server;
    /**
     * 5000 zero bytes as b.mp3's content; the streamed bytes are compared against this array.
     */
    private final byte[] song = new byte[5000];

    @Before
    public void setUp() throws Exception {
        File root = tmp.getRoot();
        new File(root, "Rock").mkdir();
        new File(root, "Rock/c.mp3").createNewFile();
        // b.mp3 (1000000000000) is older than a.ogg (1300000000000), and Rock keeps its creation
        // time, so in date order Rock is newest.
        write(new File(root, "b.mp3"), song).setLastModified(1000000000000L);
        write(new File(root, "a.ogg"), new byte[1]).setLastModified(1300000000000L);
        // notes.txt is never listed, which shows that non-media files are left out.
        write(new File(root, "notes.txt"), new byte[1]);
        server = new DriveServer(root, "127.0.0.1", 0);
        server.start();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(GoogleDriveService.KEY_URL, server.getRootUrl()).commit();
    }

    @After
    public void tearDown() {
        // The stream server is stopped before the Drive server it reads from.
        StreamMediaServer.stop(context);
        server.stop();
    }

    /**
     * Unlike the shared text helper, this one neither creates parent folders nor sets a time; it
     * returns the file so setLastModified can be chained.
     */
    private static File write(File file, byte[] bytes) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return file;
    }

    private SearchResult load(RecyclerItem item) {
        // loadInBackground is called directly, so each load finishes before the next line runs.
        return new GoogleDriveLoader(context, service, item).loadInBackground();
    }

    @Test
    public void listsFolderByNameOrDateAndOpensSubfolder() {
        new Setting(context).setSortType(1);
        SearchResult root = load(null);
        assertEquals(List.of("a.ogg", "b.mp3", "Rock"), titles(root.items));
        // Three items plus the trailing row make four display rows.
        assertEquals(4, root.displayItems.size()); // items and the trailing space
        MediaMetaInfo b = (MediaMetaInfo) root.items.get(1).getData();
        assertTrue(b.getUri().startsWith("stream://googledrive/"));
        // The MIME type is derived from the .mp3 file.
        assertEquals("audio/mpeg", b.getMimeType());

        new Setting(context).setSortType(0);
        List<String> byDate = titles(load(null).items);
        // Newest first gives Rock, then a.ogg (1300000000000), then b.mp3 (1000000000000).
        assertEquals(List.of("a.ogg", "b.mp3"), byDate.subList(1, 3)); // Rock is newest

        // Index 2 of the name-sorted root result is Rock.
        SearchResult rock = load(root.items.get(2));
        assertEquals(List.of("c.mp3"), titles(rock.items));
        assertEquals("Rock", rock.displayItems.get(1).getTitle()); // back row, then the index
    }

    @Test
    public void playlistListsDriveEntriesAndStreamServerServesBytes() throws Exception {
        new Setting(context).setSortType(1);
        MediaMetaInfo b = (MediaMetaInfo) load(null).items.get(1).getData();
        // The playlist holds a header, a name with no matching file and b's stream URI, and only
        // b's entry should survive.
        write(new File(tmp.getRoot(), "list.m3u"), ("#EXTM3U\nmissing.mp3\n" + b.getUri() + "\n").getBytes());
        RecyclerItem list = null;
        for (RecyclerItem item : load(null).items) {
            // Keeps the last item whose data is a FileViewItem, which the test takes to be
            // list.m3u.
            list = item.getData() instanceof FileViewItem ? item : list;
        }
        SearchResult entries = load(list);
        assertEquals(1, entries.items.size());
        assertEquals(b.getUri(), ((MediaMetaInfo) entries.items.get(0).getData()).getUri());

        // Reads the local stream URL for b one byte at a time until end of stream.
        InputStream in = new URL(StreamMediaServer.getUrl(context, b.getUri())).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1; ) {
            out.write(c);
        }
        in.close();
        assertArrayEquals(song, out.toByteArray());
        // Streaming the track also leaves a cache file for its URI.
        assertTrue(Environments.getCacheFile(context, b.getUri()).exists());
    }

    @Test
    public void unknownFolderGivesNoEntries() {
        // An id the server has no file for; loading it gives an empty result.
        com.google.api.services.drive.model.File gone = new com.google.api.services.drive.model.File().setId("gone");
        SearchResult result = load(new RecyclerItem(new FolderItem("gone", gone, 0)));
        assertEquals(0, result.items.size());
    }
}
