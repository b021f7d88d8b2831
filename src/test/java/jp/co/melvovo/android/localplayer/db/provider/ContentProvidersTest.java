/*
 * Runs the two content providers under Robolectric at their authorities and drives them only
 * through a ContentResolver. The tests cover four things. They check insert, query, update and
 * delete through table and row URIs. They check that the rating join URIs show rating values but
 * refuse writes. They check that applyBatch rolls back as one transaction when an expected count
 * fails. They check that each write notifies a cursor queried with the notify parameter. setUp
 * registers fresh providers before each test, so no rows carry over between tests.
 */
package jp.co.melvovo.android.localplayer.db.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentProvidersTest {
  /**
   * Authorities the providers are registered under; applyBatch and the unknown-table URI are built
   * from them, so they must match the providers' own URIs.
   */
  private static final String PLAYORDER = "jp.co.melvovo.android.localplayer.free.playorder";
  private static final String PLAYLIST = "jp.co.melvovo.android.localplayer.free.playlist";
  private ContentResolver resolver;

  @Before
  public void setUp() {
    // Without this registration, resolver calls to these authorities would find no provider.
    Robolectric.setupContentProvider(PlayOrderContentProvider.class, PLAYORDER);
    Robolectric.setupContentProvider(PlaylistContentProvider.class, PLAYLIST);
    resolver = RuntimeEnvironment.getApplication().getContentResolver();
  }

  /**
   * Every indexed track gets track number 1 and the title "t " plus its URI; the returned row URI
   * carries the new row's id.
   */
  private Uri indexTrack(String uri, String album, String artist) {
    ContentValues values = new ContentValues();
    values.put("f_uri", uri);
    values.put("f_title", "t " + uri);
    values.put("f_album", album);
    values.put("f_artist", artist);
    values.put("f_track", 1);
    return resolver.insert(PlayOrderContentProvider.CACHE_INDEX_URI, values);
  }

  /**
   * The cursor is closed in finally, so a failing getCount still releases it; with no args the
   * varargs array is simply empty.
   */
  private int count(Uri uri, String where, String... args) {
    Cursor c = resolver.query(uri, null, where, args, null);
    try {
      return c.getCount();
    } finally {
      c.close();
    }
  }

  @Test
  public void crudThroughTableAndRowUris() {
    Uri row = indexTrack("file:///a.mp3", "Best", "A");
    // A row URI selects only its own row, so the count is 1 with no selection.
    assertEquals(1, count(row, null));
    ContentValues values = new ContentValues();
    values.put("f_title", "New");
    assertEquals(1, resolver.update(row, values, null, null));
    assertEquals(1, count(PlayOrderContentProvider.CACHE_INDEX_URI, "f_title = ?", "New"));
    assertEquals(1, resolver.delete(row, null, null));
    assertEquals(0, count(PlayOrderContentProvider.CACHE_INDEX_URI, null));

    ContentValues playlist = new ContentValues();
    playlist.put("f_title", "Mix");
    Uri list = resolver.insert(PlaylistContentProvider.playlistUri, playlist);
    ContentValues bookmark = new ContentValues();
    bookmark.put("f_uri", "file:///a.mp3");
    bookmark.put("f_position", 1000L);
    Uri mark = resolver.insert(PlaylistContentProvider.bookmarkUri, bookmark);
    assertEquals(1, count(list, null));
    assertEquals(1, resolver.delete(mark, null, null));
    assertEquals(0, count(PlaylistContentProvider.bookmarkUri, null));
  }

  @Test
  public void joinsCarryRatingsAndStayReadOnly() {
    Uri row = indexTrack("file:///a.mp3", "Best", "A");
    indexTrack("file:///b.mp3", "Best", "B");
    ContentValues rating = new ContentValues();
    rating.put("f_rating", 4f);
    // Rating rows exist already, as RatingDialog only updates them.
    assertEquals(1, resolver.update(PlayOrderContentProvider.RATING_URI, rating,
        "f_rating_uri = ?", new String[] {"file:///a.mp3"}));
    // Album ratings are keyed by album and artist together, so only the Best/A row is rated here
    // and Best/B stays unrated.
    assertEquals(1, resolver.update(PlayOrderContentProvider.ALBUM_RATING_URI, rating,
        "f_rating_album = ? AND f_rating_artist = ?", new String[] {"Best", "A"}));
    assertEquals(1, resolver.update(PlayOrderContentProvider.ARTIST_RATING_URI, rating,
        "f_rating_artist = ?", new String[] {"B"}));

    // The join row is addressed by the cache index row's own id.
    Uri joinRow = ContentUris.withAppendedId(PlayOrderContentProvider.RATING_INDEX_URI,
        ContentUris.parseId(row));
    Cursor c = resolver.query(joinRow, new String[] {"f_uri", "f_rating"}, null, null, "f_track,_id");
    assertTrue(c.moveToFirst());
    // Column 1 is f_rating because the projection lists f_uri first.
    assertEquals(4f, c.getFloat(1), 0);
    c.close();
    // Only album Best by A was rated 4, so exactly one album row passes.
    assertEquals(1, count(PlayOrderContentProvider.ALBUM_RATING_INDEX_URI, "f_rating >= 4"));
    assertEquals(1, count(PlayOrderContentProvider.ARTIST_RATING_INDEX_URI,
        "f_rating >= 4 AND tb_artist.f_artist = ?", "B"));

    // An Ampache song whose URI gets a rating; the rating must then show through the song table's
    // own query.
    ContentValues song = new ContentValues();
    song.put("f_id", "7");
    song.put("f_dbid", "d1");
    song.put("f_uri", "ampache://d1/7");
    resolver.insert(PlayOrderContentProvider.AMPACHE_SONG_URI, song);
    resolver.update(PlayOrderContentProvider.RATING_URI, rating, "f_rating_uri = ?",
        new String[] {"ampache://d1/7"});
    assertEquals(1, count(PlayOrderContentProvider.AMPACHE_SONG_URI, "f_rating = 4"));

    // Join and order URIs are read-only: insert returns null, and update and delete report 0 rows.
    assertNull(resolver.insert(PlayOrderContentProvider.RATING_INDEX_URI, rating));
    assertEquals(0, resolver.update(PlayOrderContentProvider.RATING_ORDER_URI, rating, null, null));
    assertEquals(0, resolver.delete(joinRow, null, null));
    // An unknown table must throw IllegalArgumentException; reaching fail() means it did not.
    try {
      resolver.query(Uri.parse("content://" + PLAYORDER + "/tb_unknown"), null, null, null, null);
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void applyBatchIsOneTransaction() throws Exception {
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    ops.add(ContentProviderOperation.newInsert(PlaylistContentProvider.playlistUri)
        .withValue("f_title", "Mix").build());
    ops.add(ContentProviderOperation.newInsert(PlaylistContentProvider.playlistItemUri)
        .withValueBackReference("f_playlist_id", 0).withValue("f_index", 0).build());
    assertEquals(2, resolver.applyBatch(PLAYLIST, ops).length);
    assertEquals(1, count(PlaylistContentProvider.playlistItemUri, null));

    ops.clear();
    ops.add(ContentProviderOperation.newInsert(PlayOrderContentProvider.PLAYORDER_URI)
        .withValue("f_uri", "file:///a.mp3").build());
    // Only one play order row exists, so the expected count of 2 fails the batch; the count of 0
    // afterwards proves the first insert was undone too.
    ops.add(ContentProviderOperation.newUpdate(PlayOrderContentProvider.PLAYORDER_URI)
        .withValue("f_state", 2).withExpectedCount(2).build());
    try {
      resolver.applyBatch(PLAYORDER, ops);
      fail();
    } catch (OperationApplicationException expected) {
    }
    assertEquals(0, count(PlayOrderContentProvider.PLAYORDER_URI, null));
  }

  /** Counts the changes a cursor queried with "notify" hears while a row is added, changed and removed. */
  private int changesHeard(Uri table, String column, String value) {
    // A one-element array lets the anonymous observer increment a count that the method returns.
    final int[] changes = {0};
    Cursor c = resolver.query(table.buildUpon().appendQueryParameter("notify", "1").build(),
        null, null, null, null);
    c.registerContentObserver(new ContentObserver(null) {
      @Override
      public void onChange(boolean selfChange) {
        changes[0]++;
      }
    });
    ContentValues values = new ContentValues();
    values.put(column, value);
    // One insert, one update and one delete; each one that notifies adds 1, so a provider that
    // notifies on every write gives 3.
    Uri added = resolver.insert(table, values);
    values.put("f_title", "New");
    resolver.update(added, values, null, null);
    resolver.delete(added, null, null);
    c.close();
    return changes[0];
  }

  @Test
  public void writesNotifyCursorsQueriedWithNotify() {
    // Three means one notification for each of the insert, the update and the delete.
    assertEquals(3, changesHeard(PlayOrderContentProvider.PLAYORDER_URI, "f_uri", "file:///a.mp3"));
    assertEquals(3, changesHeard(PlaylistContentProvider.playlistUri, "f_title", "Mix"));
  }
}
