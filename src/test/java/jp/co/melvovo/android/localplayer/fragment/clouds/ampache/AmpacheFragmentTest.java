/*
 * Exercises AmpacheFragment inside a full MainActivity against a local AmpacheServer over a
 * temporary folder. The account is signed in with one item per page, so every list takes several
 * requests. Each test changes the list through a menu item, a tap, the search view, the date
 * picker or a multi-choice action. waitFor then runs the main looper until the adapter holds a new
 * list and the loading indicator is hidden. Results are checked from row titles, play order
 * titles, the cache index, download states from the event bus, and started intents. The fixture's
 * files give the expected rows: albums P and Q, artists X and Y, playlist list, songs Alpha and
 * Beta, and video clip.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.ampache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import ampache.AmpacheServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import jp.co.melvovo.android.localplayer.PlayerBinding;
import jp.co.melvovo.android.localplayer.activity.MainActivity;
import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.dialog.RatingDialog;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheAlbum;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.net.MediaDownloader;

@RunWith(RobolectricTestRunner.class)
public class AmpacheFragmentTest {
    /**
     * A fresh folder for each test; the server's files are written there and removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AmpacheServer server;
    private MainActivity activity;
    private AmpacheFragment fragment;
    /**
     * A CopyOnWriteArrayList, so onEvent's adds and the test's contains checks can run on
     * different threads without a ConcurrentModificationException.
     */
    private final List<MediaDownloader.DownloadState> downloads = new CopyOnWriteArrayList<>();

    /**
     * Called through the application event bus once setUp registers this instance; records each
     * download state in arrival order.
     */
    public void onEvent(MediaDownloader.DownloadEvent event) {
        downloads.add(event.getState());
    }

    @Before
    public void setUp() throws Exception {
        server = AmpacheFixture.start(tmp.getRoot());
        AmpacheFixture.signIn(server, 1); // every list is fetched one item a page
        PlayerBinding.bind();
        // Stored before the activity is built, because the cast below expects the manager's first
        // fragment to be an AmpacheFragment.
        new Setting(RuntimeEnvironment.getApplication()).setSelectedType(4);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        fragment = (AmpacheFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // Waits for the first list, so each test starts from the album rows P and Q.
        waitFor(null);
        // Registered only after the first list loads, so download events sent earlier are not
        // recorded.
        MyApplication.getEventBus().register(this);
    }

    @After
    public void tearDown() {
        MyApplication.getEventBus().unregister(this);
        // Stops the server started in setUp; each test starts its own on a port the system picks.
        server.stop();
    }

    /** Runs the main looper until the list shows rows other than these. */
    private void waitFor(List<RecyclerItem> before) throws InterruptedException {
        // The sleep gives the load time to begin. For waitFor(null) the item check passes at once,
        // so only a loading indicator that is already showing holds the wait.
        Thread.sleep(150);
        // Both conditions must hold: a new list object by identity, and an indicator whose
        // visibility is not 0 (View.VISIBLE). The wait gives up after await's 500 rounds of 10 ms.
        AmpacheFixture.await(() -> fragment.adapter.getItems() != before && fragment.loadingIndicator.getVisibility() != 0);
    }

    /**
     * Items with a null title are skipped; all others keep adapter order.
     */
    private List<String> rows() {
        List<String> titles = new ArrayList<String>();
        for (RecyclerItem item : fragment.adapter.getItems()) {
            if (item.getTitle() != null) {
                titles.add(item.getTitle());
            }
        }
        return titles;
    }

    private void tap(String title) throws InterruptedException {
        List<RecyclerItem> before = fragment.adapter.getItems();
        // Position of the first item with this title in the adapter.
        int position = fragment.adapter.getItems().indexOf(row(title));
        RecyclerView list = fragment.recyclerView;
        list.measure(0, 0);
        // A 2000-pixel-tall layout lets every row of these short lists get a view holder without
        // scrolling.
        list.layout(0, 0, 480, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        waitFor(before);
    }

    /**
     * Returns the first item whose title equals the argument, or null; equals is called on the
     * argument, so items with a null title never match.
     */
    private RecyclerItem row(String title) {
        for (RecyclerItem item : fragment.adapter.getItems()) {
            if (title.equals(item.getTitle())) {
                return item;
            }
        }
        return null;
    }

    private void menu(int id) throws InterruptedException {
        List<RecyclerItem> before = fragment.adapter.getItems();
        fragment.onOptionsItemSelected(new RoboMenuItem(id));
        waitFor(before);
    }

    /**
     * Returns titles (f_title), not URIs, despite the variable name, ordered by f_index.
     */
    private List<String> playOrder() {
        List<String> uris = new ArrayList<String>();
        Cursor c = activity.getContentResolver().query(PlayOrderContentProvider.PLAYORDER_URI,
                new String[] {"f_title"}, null, null, "f_index");
        while (c.moveToNext()) {
            uris.add(c.getString(0));
        }
        c.close();
        return uris;
    }

    @Test
    public void browsesCategoriesAndDrillsDown() throws Exception {
        // The initial rows are album names; with one item per page, listing both takes more than
        // one request.
        assertEquals(Arrays.asList("P", "Q"), rows());
        menu(R.id.action_category_type_artist);
        assertEquals(Arrays.asList("X", "Y"), rows());
        menu(R.id.action_category_type_playlist);
        assertEquals(Arrays.asList("list"), rows());
        tap("list");
        // An opened playlist shows a row with its own name, used as the back row, followed by its
        // songs.
        assertEquals(Arrays.asList("list", "Beta"), rows());
        tap("list"); // the back row
        menu(R.id.action_category_type_album);
        tap("Q");
        assertEquals(Arrays.asList("Q", "Beta"), rows());
        List<RecyclerItem> before = fragment.adapter.getItems();
        // Back inside album Q returns to the album list instead of leaving the page.
        fragment.handleBackPressed();
        waitFor(before);
        assertEquals(Arrays.asList("P", "Q"), rows());
    }

    @Test
    public void textAndDateSearchNarrowTheList() throws Exception {
        List<RecyclerItem> before = fragment.adapter.getItems();
        // Setting the query without submitting starts the search; the results come under a Songs
        // header row.
        fragment.searchView.setQuery("alp", false);
        waitFor(before);
        assertEquals(Arrays.asList("Songs", "Alpha"), rows());
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_pick_date));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Picking 2021-01-01 replaces the text query. The expected rows are those of b.mp3, the
        // only file whose time was not set back to 2020, and its album Q, each under a header.
        picker.updateDate(2021, 0, 1);
        before = fragment.adapter.getItems();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(before);
        assertEquals(Arrays.asList("Albums", "Q", "Songs", "Beta"), rows());
    }

    /**
     * A long press starts selection mode, then the action runs through the fragment's multi-choice
     * listener. waitFor(null) waits only for the loading indicator to clear, since the list itself
     * need not change.
     */
    private void select(String title, int action) throws InterruptedException {
        int position = fragment.adapter.getItems().indexOf(row(title));
        fragment.recyclerView.measure(0, 0);
        fragment.recyclerView.layout(0, 0, 480, 2000);
        fragment.recyclerView.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        fragment.multiChoiceListener.onActionItemClicked(fragment.actionMode, new RoboMenuItem(action));
        waitFor(null);
    }

    @Test
    public void songsPlayAndSelectionsAddReplaceCacheAndRate() throws Exception {
        menu(R.id.action_category_type_song);
        tap("Beta");
        // Tapping a song starts playback, and the play order fills asynchronously.
        AmpacheFixture.await(() -> playOrder().size() == 1);
        String beta = ((jp.co.melvovo.android.localplayer.api.ITrack) row("Beta").getData()).getUri();
        assertEquals("stream://ampache/", beta.substring(0, 17));
        // Replace swaps the one-song play order for Alpha alone.
        select("Alpha", R.id.action_replace);
        AmpacheFixture.await(() -> playOrder().equals(Arrays.asList("Alpha")));
        select("Beta", R.id.action_make_cache);
        // Make cache downloads Beta; the cache index entry exists once the download ends, and the
        // event bus reports both PROGRESS and COMPLETED states.
        AmpacheFixture.await(() -> CacheIndexHelper.getCache(activity, beta) != null);
        assertNotNull(CacheIndexHelper.getCache(activity, beta));
        AmpacheFixture.await(() -> downloads.contains(MediaDownloader.DownloadState.COMPLETED));
        assertTrue(downloads.contains(MediaDownloader.DownloadState.PROGRESS));

        menu(R.id.action_category_type_album);
        // Adding album Q opens a list dialog. Its first entry is clicked, and the assertion below
        // shows this appends Beta after Alpha.
        select("Q", R.id.action_add);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        AmpacheFixture.await(() -> playOrder().size() == 2);
        assertEquals(Arrays.asList("Alpha", "Beta"), playOrder());

        // Rating album P sets the rating on the row's AmpacheAlbum and stores it in the cache
        // index under album P and artist X.
        fragment.showRatingDialog(Arrays.asList(row("P")));
        ((RatingDialog) ShadowDialog.getLatestDialog()).onRatingChanged(null, 4, true);
        // Runs the work the rating posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ((AmpacheAlbum) row("P").getData()).rating, 0);
        assertEquals(4, CacheIndexHelper.getAlbumRating(activity, "P", "X"), 0);
    }

    @Test
    public void checkedPlaylistPlaysItsSongsAndPageComesBackAfterThePagerDestroyedItsView() throws Exception {
        menu(R.id.action_category_type_playlist);
        // Replacing with a checked playlist puts its songs, here only Beta, into the play order.
        select("list", R.id.action_replace);
        AmpacheFixture.await(() -> playOrder().size() > 0);
        assertEquals(Arrays.asList("Beta"), playOrder());

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Moving two pages away and back lets the ViewPager drop this page's view. The page must
        // then sit in the pager again and still list the playlist category.
        pager.setCurrentItem(2, false);
        pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(pager, fragment.getView().getParent());
        assertEquals(Arrays.asList("list"), rows());
    }

    @Test
    public void videosOpenInAViewer() throws Exception {
        // A video row does not play in the page; tapping it starts an ACTION_VIEW intent with type
        // video/mp4 and data path /play.
        menu(R.id.action_category_type_video);
        tap("clip");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("video/mp4", intent.getType());
        assertEquals("/play", intent.getData().getPath());
    }
}
