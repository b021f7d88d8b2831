/*
 * Tests sign-in, the SkyDrive loader and streaming against a folder on local disk. setUp builds a
 * small tree in a temporary folder, stores its path under LiveAuthClient.KEY_FOLDER and runs
 * SkyDriveAuthActivity, so the application's SkyDriveService is connected before each test. The
 * load helper runs SkyDriveLoader on the test thread for a given item, where null asks for the
 * root. The tests check listing, sort order, opening a folder and a playlist, byte-for-byte
 * streaming through StreamMediaServer, and the empty answer for an unknown folder. tearDown stops
 * the stream server that a test may have started.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.skydrive;

import static jp.co.melvovo.android.localplayer.fragment.clouds.box.BoxLoaderTest.titles;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.microsoft.live.LiveAuthClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.melvovo.android.localplayer.activity.clouds.skydrive.SkyDriveAuthActivity;
import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.FolderItem;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.AmpacheFixture;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.net.StreamMediaServer;

/** Sign-in, the loader and the stream source over the Live SDK replacement's folder. */
@RunWith(RobolectricTestRunner.class)
public class SkyDriveLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Fetched from the application once per test instance; the same instance is the one signed in
     * by setUp and is handed to every loader.
     */
    private final SkyDriveService service = ((MyApplication) context).getSkyDriveService();
    private File mp3;

    @Before
    public void setUp() throws Exception {
        // Two folders (Photos holds one image), an image, a text file and one tagged mp3 at the
        // root; the listing test expects only the two folders and the song.
        File root = tmp.getRoot();
        new File(root, "Docs").mkdir();
        new File(root, "Photos").mkdir();
        new File(root, "Photos/p.jpg").createNewFile();
        new File(root, "cover.png").createNewFile();
        new File(root, "readme.txt").createNewFile();
        mp3 = AmpacheFixture.mp3(root, "song.mp3", "Song", "Band", "Disc");
        // The path has to be stored before the auth activity is built on the next line, since that
        // sign-in is what the service is checked against.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(LiveAuthClient.KEY_FOLDER, root.getPath()).commit();
        // Building and setting up the activity is the whole sign-in step;
        // signInStoresSessionAndDrawerShowsOneDrive relies on it having connected the service.
        Robolectric.buildActivity(SkyDriveAuthActivity.class).setup();
    }

    @After
    public void tearDown() {
        StreamMediaServer.stop(context);
    }

    /**
     * Calls loadInBackground directly, so the result comes back on the test thread without any
     * looper work.
     */
    private SearchResult load(RecyclerItem item) {
        return new SkyDriveLoader(context, service, item).loadInBackground();
    }

    @Test
    public void signInStoresSessionAndDrawerShowsOneDrive() {
        assertTrue(service.isConnected(context));
        new Setting(context).setSelectedType(0);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(Setting.KEY_SKYDRIVE_ENABLED, true).commit();
        jp.co.melvovo.android.localplayer.PlayerBinding.bind();
        android.app.Activity main = Robolectric.buildActivity(jp.co.melvovo.android.localplayer.activity.MainActivity.class).setup().get();
        android.support.v7.widget.RecyclerView drawer = (android.support.v7.widget.RecyclerView) main.findViewById(R.id.drawerListView);
        // Measuring and laying out in a fixed 600x4000 box makes the RecyclerView create child
        // views down to row 7, which is expected to be the OneDrive entry once it is enabled.
        drawer.measure(0, 0);
        drawer.layout(0, 0, 600, 4000);
        assertEquals("OneDrive", ((android.widget.TextView) drawer.getChildAt(7).findViewById(R.id.textTitle)).getText().toString());
    }

    @Test
    public void listsEachObjectTypeSortedAndOpensFolder() throws Exception {
        // Sort type 1 gives the name order Docs, Photos, Song; sort type 0 further down gives the
        // reverse for this tree.
        new Setting(context).setSortType(1);
        SearchResult root = load(null);
        // Photos and other files are left out; a folder holding a photo is an album.
        assertEquals(List.of("Docs", "Photos", "Song"), titles(root.items));
        assertEquals(R.drawable.ic_action_folder, ((FolderItem) root.items.get(0).getData()).getIconResId());
        assertEquals(R.drawable.ic_action_type_album, ((FolderItem) root.items.get(1).getData()).getIconResId());
        // The album's count is the one image inside Photos.
        assertEquals(1, ((SkyDriveAlbum) ((FolderItem) root.items.get(1).getData()).getData()).getCount());
        MediaMetaInfo song = (MediaMetaInfo) root.items.get(2).getData();
        assertEquals(List.of("Song", "Band", "Disc"), List.of(song.getTitle(), song.getArtist(), song.getAlbum()));
        assertTrue(song.getDuration() > 0);
        assertTrue(song.getUri().startsWith("stream://file."));

        new Setting(context).setSortType(0);
        assertEquals(List.of("Song", "Photos", "Docs"), titles(load(null).items));

        // The playlist has one entry that does not exist and the song's own stream URI; opening it
        // is expected to list only Song, so the unresolved entry is dropped.
        Files.write(new File(tmp.getRoot(), "Docs/list.m3u").toPath(), ("x.mp3\n" + song.getUri() + "\n").getBytes());
        // root was loaded under sort type 1, so its item 0 is still Docs.
        SearchResult docs = load(root.items.get(0));
        assertEquals("Docs", docs.displayItems.get(1).getTitle()); // after the back row
        assertTrue(docs.items.get(0).getData() instanceof FileViewItem);
        // list.m3u is the only entry in Docs, and opening that FileViewItem yields the playlist's
        // tracks.
        SearchResult list = load(docs.items.get(0));
        assertEquals(List.of("Song"), titles(list.items));
    }

    @Test
    public void streamServerServesOneDriveBytes() throws Exception {
        // Relies on the song being item 0 under the sort order in effect when no sort type is set
        // here.
        MediaMetaInfo song = (MediaMetaInfo) load(null).items.get(0).getData();
        // The local URL is read byte by byte until -1 and compared with the fixture file's bytes.
        InputStream in = new URL(StreamMediaServer.getUrl(context, song.getUri())).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1; ) {
            out.write(c);
        }
        in.close();
        assertArrayEquals(Files.readAllBytes(mp3.toPath()), out.toByteArray());
    }

    @Test
    public void errorAnswerGivesNoEntries() throws Exception {
        // A folder object with an id the service does not know; the loader is expected to answer
        // with an empty list rather than throw.
        org.json.JSONObject gone = new org.json.JSONObject().put("id", "folder.gone").put("type", "folder");
        SearchResult result = load(new RecyclerItem(new FolderItem("gone", SkyDriveObject.create(gone), 0)));
        assertEquals(0, result.items.size());
    }
}
