/*
 * Tests the database helper classes against the real play order and playlist content providers,
 * which setUp registers under their authorities. One test walks a single track through the cache
 * index: batch insert, lookups, album counts, ratings at track, album and artist level, album art
 * and lyrics. The other two check which play order row counts as current, and that rewriting a
 * playlist replaces its entries.
 */
package jp.co.melvovo.android.localplayer.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.db.provider.PlaylistContentProvider;
import jp.co.melvovo.android.localplayer.media.Cache;
import jp.co.melvovo.android.localplayer.media.Track;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
  private static final String PLAYORDER = "jp.co.melvovo.android.localplayer.free.playorder";
  private Context context;

  @Before
  public void setUp() {
    Robolectric.setupContentProvider(PlayOrderContentProvider.class, PLAYORDER);
    Robolectric.setupContentProvider(PlaylistContentProvider.class,
        "jp.co.melvovo.android.localplayer.free.playlist");
    context = RuntimeEnvironment.getApplication();
  }

  /**
   * The title is set to the path, so each row can be told apart by it.
   */
  private static MediaMetaInfo track(String path, String album, String artist) {
    MediaMetaInfo info = new MediaMetaInfo();
    info.setPath(path);
    info.setTitle(path);
    info.setAlbum(album);
    info.setArtist(artist);
    return info;
  }

  @Test
  public void cacheIndexAnswersAndCreatesRatingRows() throws Exception {
    MediaMetaInfo info = track("/music/a.mp3", "Best", "A");
    // An unknown URI gives null rather than an empty Cache.
    assertNull(CacheIndexHelper.getCache(context, info.getUri()));
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    CacheIndexHelper.addInsertOperation(context, info, ops);
    context.getContentResolver().applyBatch(PLAYORDER, ops);

    Cache cache = CacheIndexHelper.getCache(context, "file:///music/a.mp3");
    assertEquals("/music/a.mp3", cache.getFilePath());
    // getStorage answers with the URI's scheme.
    assertEquals("file", new CacheIndexHelper().getStorage(cache.getUri()));
    // The album view holds exactly one row for this album and artist pair.
    assertEquals(1, CacheIndexHelper.getCount(context, PlayOrderContentProvider.ALBUM_URI,
        "f_album = ? AND f_artist = ?", new String[] {"Best", "A"}));

    ContentValues rating = new ContentValues();
    rating.put("f_rating", 3f);
    // The selection is null and only one track exists, so all three ratings belong to it.
    context.getContentResolver().update(PlayOrderContentProvider.RATING_URI, rating, null, null);
    context.getContentResolver().update(PlayOrderContentProvider.ALBUM_RATING_URI, rating, null, null);
    context.getContentResolver().update(PlayOrderContentProvider.ARTIST_RATING_URI, rating, null, null);
    assertEquals(3f, CacheIndexHelper.getTrackRating(context, cache.getUri()), 0);
    assertEquals(3f, CacheIndexHelper.getAlbumRating(context, "Best", "A"), 0);
    assertEquals(3f, CacheIndexHelper.getArtistRating(context, "A"), 0);

    Cache art = new Cache();
    art.setUri(cache.getUri());
    art.setAlbum("Best");
    art.setArtist("A");
    art.setAlbumArt("file:///music/a.jpg");
    // Art set on a cache entry with its album and artist shows up on that album's row.
    CacheIndexHelper.updateCache(context, art);
    assertEquals(1, CacheIndexHelper.getCount(context, PlayOrderContentProvider.ALBUM_URI,
        "f_album_art = ?", new String[] {"file:///music/a.jpg"}));

    assertNull(CacheIndexHelper.getLyrics(context, cache.getUri()));
    CacheIndexHelper.saveLyrics(context, cache.getUri(), "la");
    // Saving twice keeps only the second text.
    CacheIndexHelper.saveLyrics(context, cache.getUri(), "la la");
    assertEquals("la la", CacheIndexHelper.getLyrics(context, cache.getUri()));
  }

  @Test
  public void playOrderAnswersCurrentTrackAndLookups() {
    Uri first = null;
    for (int i = 0; i < 3; i++) {
      ContentValues values = new ContentValues();
      values.put("f_index", i);
      values.put("f_uri", "file:///music/" + i + ".mp3");
      // Only the middle row gets state 2, and getCurrentTrack returns that row.
      values.put("f_state", i == 1 ? 2 : 0);
      Uri row = context.getContentResolver().insert(PlayOrderContentProvider.PLAYORDER_URI, values);
      // Keeps the first inserted row's URI, whose last segment is the row id used for the lookup
      // by id.
      first = first == null ? row : first;
    }
    ContentValues rating = new ContentValues();
    rating.put("f_rating_uri", "file:///music/1.mp3");
    rating.put("f_rating", 5f);
    context.getContentResolver().insert(PlayOrderContentProvider.RATING_URI, rating);

    Track current = PlayOrderHelper.getCurrentTrack(context);
    assertEquals("file:///music/1.mp3", current.getUri());
    assertEquals(2, current.getPlayState());
    // The rating comes from the rating row keyed by the same URI.
    assertEquals(5f, current.getRating(), 0);
    assertEquals(current.getId(), PlayOrderHelper.getTrack(context, current.getUri()).getId());
    assertEquals("file:///music/0.mp3",
        PlayOrderHelper.getTrack(context, Long.parseLong(first.getLastPathSegment())).getUri());
  }

  @Test
  public void updatePlaylistReplacesEntriesInOrder() {
    RecyclerItem[] items = {new RecyclerItem(track("/b.mp3", null, null)),
        new RecyclerItem(track("/a.mp3", null, null))};
    PlaylistHelper.updatePlaylist(context, 7, new RecyclerItem[] {items[1]});
    // The first call stores one item and the second stores both. A count of 2 afterwards shows the
    // second call replaced the entries rather than appending to them.
    PlaylistHelper.updatePlaylist(context, 7, items);
    Cursor c = context.getContentResolver().query(PlaylistContentProvider.playlistItemUri, null,
        "f_playlist_id = ?", new String[] {"7"}, "f_index");
    assertEquals(2, c.getCount());
    c.moveToFirst();
    // Sorted by f_index, the first entry is the first array element, /b.mp3, read back as a file
    // URI.
    assertEquals("file:///b.mp3", new MediaMetaInfo(c).getUri());
    c.close();
  }
}
