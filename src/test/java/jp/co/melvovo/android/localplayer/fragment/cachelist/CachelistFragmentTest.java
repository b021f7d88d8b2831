/*
 * Tests the cached-library list page, CachelistFragment, in MainActivity, against rows written to
 * the cache index through PlayOrderContentProvider. Loads finish asynchronously, so the helpers
 * alternate main-looper idles with real sleeps. They wait until the adapter's item list object is
 * replaced and then stops changing, then compare titles. Rows in the list include header rows: the
 * rating filter shows as "0.0", there are letter headers, and a null item comes last. The tests
 * cover grouping, search, album pages, ratings, media scans, delete and the row quick actions.
 */
package jp.co.melvovo.android.localplayer.fragment.cachelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RatingBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import jp.co.melvovo.android.localplayer.PlayerBinding;
import jp.co.melvovo.android.localplayer.activity.MainActivity;
import jp.co.melvovo.android.localplayer.activity.settings.SettingsActivityTest;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.dialog.CacheDeleteDialog;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.AlbumInfo;

@RunWith(RobolectricTestRunner.class)
public class CachelistFragmentTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private MainActivity activity;
  private CachelistFragment fragment;

  /** The device's MediaStore, listing what the test gives it. */
  public static class Store extends SettingsActivityTest.MediaStoreProvider {
    /**
     * Returned for every query whatever the URI or selection; a test sets it before registering
     * the provider.
     */
    static MatrixCursor music;

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
      return music;
    }
  }

  private void cache(String title, String album, String artist) {
    ContentValues values = new ContentValues();
    values.put("f_uri", "file:///music/" + title + ".mp3");
    values.put("f_title", title);
    values.put("f_album", album);
    values.put("f_artist", artist);
    context.getContentResolver().insert(PlayOrderContentProvider.CACHE_INDEX_URI, values);
  }

  private void fill() {
    // Blue has four songs by Alpha; Mix has one song each by Beta and Gamma; Solo has two songs by
    // Beta.
    for (int i = 1; i <= 4; i++) {
      cache("b" + i, "Blue", "Alpha");
    }
    cache("m1", "Mix", "Beta");
    cache("s1", "Solo", "Beta");
    cache("s2", "Solo", "Beta");
    cache("m2", "Mix", "Gamma");
  }

  @Before
  public void setUp() {
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // With this type, start expects the first fragment of the activity to be the
    // CachelistFragment.
    new Setting(context).setSelectedType(2);
    PlayerBinding.bind();
  }

  private void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    fragment = (CachelistFragment) activity.getSupportFragmentManager().getFragments().get(0);
    waitForList(null);
  }

  /** Runs the main looper until the list shows other rows than before, and no more come. */
  private void waitForList(List<RecyclerItem> before) {
    // Up to 300 rounds of idle and a 10 ms sleep (about 3 s) while the list is still the same
    // object; the test compares references because a load installs a new list.
    for (int i = 0; i < 300 && fragment.adapter.getItems() == before; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      sleep(10);
    }
    // Then keeps idling in 100 ms rounds until a round brings no newer list, so a second, late
    // load is waited for too.
    do {
      before = fragment.adapter.getItems();
      sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    } while (fragment.adapter.getItems() != before);
  }

  /** Acts a moment after the last load, as a user would, and waits for the list. */
  private void reloadBy(Runnable action) {
    sleep(150);
    // The list is taken before the action, so a reload that the action starts is always seen as a
    // change.
    List<RecyclerItem> before = fragment.adapter.getItems();
    action.run();
    waitForList(before);
  }

  private static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // Wrapped unchecked so the helper also works inside lambdas.
      throw new RuntimeException(e);
    }
  }

  /** Waits a while for the list to show these rows. */
  private void assertRows(String expected) {
    // Retries up to 100 times with 30 ms pauses, about 3 s, before the final assert reports the
    // difference.
    for (int i = 0; i < 100 && !expected.equals(rows()); i++) {
      sleep(30);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(expected, rows());
  }

  private String rows() {
    List<String> titles = new ArrayList<String>();
    for (RecyclerItem item : fragment.adapter.getItems()) {
      titles.add(item.getTitle());
    }
    return titles.toString();
  }

  private View row(String title) {
    RecyclerView list = fragment.recyclerView;
    // A 480 by 4000 layout gives every row a view holder; rows outside the laid-out area would
    // have none.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 4000);
    for (int i = 0; i < fragment.adapter.getItemCount(); i++) {
      RecyclerItem item = fragment.adapter.getItem(i);
      // The trailing null item is skipped.
      if (item != null && title.equals(item.getTitle())) {
        return list.findViewHolderForAdapterPosition(i).itemView;
      }
    }
    throw new AssertionError(title);
  }

  /** Picks an entry of the row's quick action popup: 0 play, 1 add, 2 rating, 3 search. */
  private void quickAction(String title, int entry) {
    row(title).findViewById(R.id.buttonMore).performClick();
    // The popup's content view holds one child per entry, in the order listed above.
    ViewGroup items = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication())
        .getLatestPopupWindow().getContentView();
    items.getChildAt(entry).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private String playOrder() {
    List<String> titles = new ArrayList<String>();
    // Titles in play order, sorted by f_index.
    Cursor c = context.getContentResolver().query(PlayOrderContentProvider.PLAYORDER_URI,
        new String[] {"f_title"}, null, null, "f_index");
    while (c.moveToNext()) {
      titles.add(c.getString(0));
    }
    c.close();
    return titles.toString();
  }

  @Test
  public void showsAlbumsByArtistLetterArtistsOrSongsAndDropsEmptyAlbums() {
    fill();
    ContentValues gone = new ContentValues();
    gone.put("f_album", "Gone");
    gone.put("f_artist", "Alpha");
    // An album row with no songs; the load must remove it, as the count of 0 after start shows.
    context.getContentResolver().insert(PlayOrderContentProvider.ALBUM_URI, gone);
    start();
    // Albums of under four songs that share a name are one album of various artists.
    assertRows("[0.0, #, Mix, A, Blue, B, Solo, null]");
    assertTrue(fragment.layoutManager instanceof GridLayoutManager);
    // Item 2 is Mix, which counts its two songs together.
    assertEquals(2, ((AlbumInfo) fragment.adapter.getItems().get(2).getData()).trackCount);
    assertEquals(0, CacheIndexHelper.getCount(context, PlayOrderContentProvider.ALBUM_URI,
        "f_album = ?", new String[] {"Gone"}));

    reloadBy(() -> fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_category_type_artist)));
    assertRows("[0.0, A, Alpha, B, Beta, G, Gamma, null]");
    reloadBy(() -> fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_category_type_song)));
    // Song mode lists each song under its artist's letter and leaves the grid layout.
    assertRows("[0.0, A, b1, b2, b3, b4, B, m1, s1, s2, G, m2, null]");
    assertTrue(!(fragment.layoutManager instanceof GridLayoutManager));
  }

  @Test
  public void theListPageShowsItsListAgainWhenThePagerComesBack() {
    fill();
    start();
    ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
    pager.setCurrentItem(2, false); // two pages away: the list page's view is taken down
    shadowOf(Looper.getMainLooper()).idle();
    pager.setCurrentItem(0, false);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(pager, fragment.getView().getParent());
    assertRows("[0.0, #, Mix, A, Blue, B, Solo, null]");
  }

  private String search(String query) {
    List<String> titles = new ArrayList<String>();
    // Runs the loader's search directly, without the search view.
    for (RecyclerItem item : new CachelistLoader(context, query).loadSearchResult().items) {
      titles.add(item.getTitle());
    }
    return titles.toString();
  }

  @Test
  public void searchMatchesAnyFieldOrAPrefixedOneExactlyWithATrailingQuote() {
    fill();
    start();
    reloadBy(() -> fragment.searchView.setQuery("lu", false));
    // "lu" matches only album Blue, so the result is its header and its four songs.
    assertRows("[0.0, Blue, b1, b2, b3, b4, null]");

    assertEquals("[m1, m2]", search("album:Mi"));
    // A prefixed field matches part of a value: "Bet" finds Beta; a trailing quote demands the
    // whole value, so "Bet" then finds nothing.
    assertEquals("[m1, s1, s2]", search("artist:Bet"));
    assertEquals("[]", search("artist:Bet\""));
    assertEquals("[m1, s1, s2]", search("artist:Beta\""));
    assertEquals("[s1, s2]", search("title:s"));
    // Without a prefix any field may match: "m" finds m1 and m2.
    assertEquals("[m1, m2]", search("m"));
  }

  @Test
  public void anAlbumOpensItsSongsToPlayAddOrEdit() {
    fill();
    start();
    row("Blue").performClick();
    Intent open = shadowOf(activity).getNextStartedActivity();
    assertEquals("jp.co.melvovo.android.localplayer.activity.SubMainActivity",
        open.getComponent().getClassName());
    assertEquals("fragment.name.cached", open.getStringExtra("fragment.name"));

    // The album page is hosted here by a fresh fragment built from the intent, replacing the list
    // page.
    activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
    fragment = CachelistFragment.newInstanceFromIntent(open);
    activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    waitForList(null);
    assertRows("[Blue, Blue, b1, b2, b3, b4, null]");

    // Clicking a song replaces the play order with that song alone.
    row("b2").performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("[b2]", playOrder());
    row("Blue").findViewById(R.id.buttonAdd).performClick();
    // Dialog item 0 appends the album's four songs after b2.
    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("[b2, b1, b2, b3, b4]", playOrder());
    row("Blue").findViewById(R.id.buttonEdit).performClick();
    assertEquals(4, shadowOf(activity).getNextStartedActivity()
        .getStringArrayExtra("key.target.uris").length);
  }

  @Test
  public void ratingsAreStoredShownAndFilterTheList() {
    fill();
    start();
    quickAction("Blue", 2);
    RatingBar dialogBar = (RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar1);
    // Setting the dialog's bar stores the album rating at once; the idle then refreshes the row's
    // own bar.
    dialogBar.setRating(4);
    assertEquals(4f, CacheIndexHelper.getAlbumRating(context, "Blue", "Alpha"), 0);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(4f, ((RatingBar) row("Blue").findViewById(R.id.ratingBar)).getRating(), 0);

    RatingBar filter = (RatingBar) row("0.0").findViewById(R.id.ratingBar1);
    // Releasing at 2.5 star widths sets the filter to 3.0, which leaves only Blue, rated 4.
    float star = filter.getWidth() / 5f;
    reloadBy(() -> filter.dispatchTouchEvent(
        MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, star * 2.5f, 1, 0)));
    assertRows("[3.0, A, Blue, null]");

    // Several items open the dialog at their average rating, rounded up.
    reloadBy(() -> fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_category_type_song)));
    ContentValues rating = new ContentValues();
    rating.put("f_rating", 3);
    // No selection, so every song's rating is set to 3.
    context.getContentResolver().update(PlayOrderContentProvider.RATING_URI, rating, null, null);
    quickAction("b1", 2);
    ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar1)).setRating(4);
    // -1 selects every item; b1 at 4 and the others at 3 average a little over 3, which rounds up
    // to 4.
    fragment.startSelection(-1);
    fragment.getMultiChoiceModeListener().onActionItemClicked(fragment.getActionMode(), new RoboMenuItem(R.id.action_rating));
    assertEquals(4f, ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar1)).getRating(), 0);
  }

  @Test
  public void emptyListScansMediaAndALaterScanDropsWhatIsGone() throws Exception {
    // Real temporary files, so the scan can see which paths still exist on disk.
    File kept = File.createTempFile("kept", ".mp3");
    File dropped = File.createTempFile("dropped", ".mp3");
    String[] columns = {Media._ID, Media.DATA, Media.MIME_TYPE, Media.TITLE, Media.ARTIST, Media.ALBUM,
        Media.TRACK, Media.DURATION};
    Store.music = new MatrixCursor(columns);
    Store.music.addRow(new Object[] {1, kept.getPath(), "audio/mpeg", "Kept", "Artist", "Album", 1, 1000});
    Store.music.addRow(new Object[] {2, dropped.getPath(), "audio/mpeg", "Dropped", "Artist", "Album", 2, 1000});
    // Media scans now query the static cursor above.
    Robolectric.setupContentProvider(Store.class, MediaStore.AUTHORITY);
    start();
    assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.emptyView).getVisibility());
    reloadBy(() -> fragment.getView().findViewById(R.id.buttonMediaScan).performClick());
    // The scan caches both songs, and they group into one album.
    assertRows("[0.0, A, Album, null]");

    Store.music = new MatrixCursor(columns);
    Store.music.addRow(new Object[] {1, kept.getPath(), "audio/mpeg", "Kept", "Artist", "Album", 1, 1000});
    // The second scan still lists Kept but its file is gone; Dropped is no longer listed at all.
    kept.delete();
    reloadBy(() -> fragment.getView().findViewById(R.id.buttonMediaScan).performClick());
    // A song no longer listed is removed from the cache, while a listed song whose file is missing
    // keeps its entry with no file path.
    assertNull(CacheIndexHelper.getCache(context, Uri.fromFile(dropped).toString()));
    assertNull(CacheIndexHelper.getCache(context, Uri.fromFile(kept).toString()).getFilePath());
  }

  @Test
  public void deleteDropsTheSelectedEntriesAndQuickActionsPlayAndSearch() {
    fill();
    start();
    // A long click opens selection mode with Solo selected.
    row("Solo").performLongClick();
    reloadBy(() -> {
      fragment.getMultiChoiceModeListener().onActionItemClicked(fragment.getActionMode(), new RoboMenuItem(R.id.action_delete));
      shadowOf(Looper.getMainLooper()).idle();
      CacheDeleteDialog dialog = (CacheDeleteDialog) activity.getSupportFragmentManager()
          .findFragmentByTag("DeleteCacheIndex");
      ((CheckBox) dialog.getDialog().findViewById(R.id.checkDeleteIndex)).setChecked(true);
      ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    });
    assertEquals(context.getString(R.string.msg_delete_successful), ShadowToast.getTextOfLatestToast());
    assertRows("[0.0, #, Mix, A, Blue, null]");
    assertNull(CacheIndexHelper.getCache(context, "file:///music/s1.mp3"));

    // Entry 0 plays the album, which replaces the play order with its songs in order.
    quickAction("Blue", 0);
    assertEquals("[b1, b2, b3, b4]", playOrder());
    // Entry 3 searches for the album, so the list shows the same rows as the "lu" search.
    reloadBy(() -> quickAction("Blue", 3));
    assertRows("[0.0, Blue, b1, b2, b3, b4, null]");
  }
}
