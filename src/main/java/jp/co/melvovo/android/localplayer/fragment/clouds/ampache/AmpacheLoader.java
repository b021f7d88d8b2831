/*
 * Runs on a worker thread and reports to a Handler. run picks the actions for the current item,
 * the query or the saved category. load fetches each action page by page into one SearchResult,
 * and store writes the objects through the play-order provider before reading their ratings back.
 * Section rows (the back row, or one index row per search section that has objects) go only into
 * displayItems, while the objects go into both items and displayItems. cancel may be called from
 * another thread; it stops the paging after the current page and silences every later message, the
 * end message included.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.ampache;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Handler;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.melvovo.android.localplayer.core.bean.HeaderInfo;
import jp.co.melvovo.android.localplayer.core.bean.IndexInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.PlayOrderHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheAlbum;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheArtist;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheObject;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpachePlaylist;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheSong;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.net.StreamCacheClient;

/**
 * Loads one list of the Ampache page on its own thread: the chosen category at the top, the
 * songs of an album, artist, playlist or tag below it (after a back row), or the results of a
 * text search (artists, albums, tags, songs) or of a date search (albums and songs added since),
 * in sections. Pages are fetched until a short one. Albums, artists and songs are stored in the
 * tb_ampache_* tables, so that each has its rating row, and carry their ratings. Messages: 1100
 * start, 1102 the SearchResult, 1103 an Exception, 1101 end.
 */
public class AmpacheLoader implements Runnable {
    /**
     * Setting.getAmpacheCategory() picks an entry by position, so reordering this array changes
     * which list each saved value opens.
     */
    static final String[] CATEGORY_ACTIONS = {"albums", "artists", "playlists", "songs", "videos"};

    private final Context context;
    private final Handler handler;
    private final AmpacheService service;
    private final RecyclerItem currentItem;
    private final String query;
    private final int limit;
    /**
     * volatile so that a cancel from another thread is seen by the loading thread without locking.
     */
    private volatile boolean cancelled;

    public AmpacheLoader(Context context, Handler handler, AmpacheService service,
            RecyclerItem currentItem, String query, int limit) {
        // Only the application context is kept, so the loader holds no activity while it runs.
        this.context = context.getApplicationContext();
        this.handler = handler;
        this.service = service;
        this.currentItem = currentItem;
        this.query = query;
        this.limit = limit;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        send(1100, null);
        try {
            SearchResult result = new SearchResult();
            // An opened item lists its songs below a back row titled with the item.
            if (currentItem != null) {
                result.displayItems.add(new RecyclerItem(new HeaderInfo(currentItem.getTitle())));
                Object item = currentItem.getData();
                // The action follows the item's class, and any other AmpacheObject falls to
                // tag_songs. Data that is not an AmpacheObject fails the cast on the next line,
                // which ends in message 1103.
                String action = item instanceof AmpacheAlbum ? "album_songs"
                        : item instanceof AmpacheArtist ? "artist_songs"
                        : item instanceof AmpachePlaylist ? "playlist_songs" : "tag_songs";
                // Label 0 adds no index row above the songs.
                load(result, action, "filter", ((AmpacheObject) item).id, 0);
            } else if (query != null) {
                result.searchMode = true;
                // A query that parses fully as a date searches by date added; anything else is
                // searched as text.
                Date date = parseDate(context, query);
                if (date != null) {
                    // The add value is formatted as yyyy-MM-dd in the US locale, so the digits do
                    // not depend on the device's locale.
                    String add = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
                    load(result, "albums", "add", add, R.string.action_category_type_album);
                    load(result, "songs", "add", add, R.string.action_category_type_song);
                } else {
                    load(result, "artists", "filter", query, R.string.action_category_type_artist);
                    load(result, "albums", "filter", query, R.string.action_category_type_album);
                    load(result, "tags", "filter", query, R.string.ampache_label_tags);
                    load(result, "search_songs", "filter", query, R.string.action_category_type_song);
                }
            } else {
                // With neither an item nor a query, the saved category is listed with a null
                // value, so the request carries no filter parameter.
                load(result, CATEGORY_ACTIONS[new Setting(context).getAmpacheCategory()], "filter", null, 0);
            }
            // The messages come in the order 1100, then 1102 with the result or 1103 with the
            // exception, and 1101 last from finally. Each of them is dropped once the loader is
            // cancelled.
            send(1102, result);
        } catch (Exception e) {
            send(1103, e);
        } finally {
            send(1101, null);
        }
    }

    /**
     * A date typed in the locale's short date format (as the date picker writes it), else null.
     */
    static Date parseDate(Context context, String query) {
        ParsePosition pos = new ParsePosition(0);
        Date date = android.text.format.DateFormat.getDateFormat(context).parse(query, pos);
        // The parse must use up the whole query. An empty query gives index 0, equal to its length
        // 0, but a null date, so null is returned. Text after a valid date leaves the index short
        // of the length, so null is returned and the query is searched as text.
        return pos.getIndex() == query.length() ? date : null;
    }

    private void load(SearchResult result, String action, String param, String value, int label)
            throws Exception {
        List<AmpacheObject> objects = new ArrayList<AmpacheObject>();
        // Pages start at offset 0 and step by limit until one comes back shorter than limit. With
        // limit 100 and 237 matches the pages hold 100, 100 and 37; with exactly 200 matches, a
        // third, empty page is needed to stop. A cancel ends the loop between pages, and the
        // objects already fetched are still stored and listed.
        for (int offset = 0; !cancelled; offset += limit) {
            List<AmpacheObject> page = service.request(action, param, value, offset, limit).objects;
            objects.addAll(page);
            if (page.size() < limit) {
                break;
            }
        }
        // A section with no objects adds neither its index row nor any rows.
        if (objects.isEmpty()) {
            return;
        }
        if (label != 0) {
            result.displayItems.add(new RecyclerItem(new IndexInfo(context.getString(label))));
        }
        // Stored before the rows are built, because store sets each song's URI and each object's
        // rating, which the rows then carry.
        store(objects);
        for (AmpacheObject o : objects) {
            RecyclerItem row = new RecyclerItem(o);
            result.items.add(row);
            result.displayItems.add(row);
        }
    }

    private void store(List<AmpacheObject> objects) throws Exception {
        String dbId = service.getDatabaseId();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (AmpacheObject o : objects) {
            if (o instanceof AmpacheSong) {
                AmpacheSong song = (AmpacheSong) o;
                // Each song gets a URI of the scheme, the server id and the song id. It is set
                // before addSongOperation, so the stored row and the rating lookup below both use
                // it.
                song.setUri(StreamCacheClient.SCHEME + "://" + dbId + "/" + song.id);
                PlayOrderHelper.addSongOperation(context, ops, dbId, song);
            } else if (o instanceof AmpacheAlbum) {
                AmpacheAlbum album = (AmpacheAlbum) o;
                ops.add(ContentProviderOperation.newInsert(PlayOrderContentProvider.AMPACHE_ALBUM_URI)
                        .withValue("f_id", album.id).withValue("f_name", album.name)
                        .withValue("f_artist", album.artist).withValue("f_year", album.year)
                        .withValue("f_art", album.art).withValue("f_dbid", dbId).build());
            } else if (o instanceof AmpacheArtist) {
                AmpacheArtist artist = (AmpacheArtist) o;
                ops.add(ContentProviderOperation.newInsert(PlayOrderContentProvider.AMPACHE_ARTIST_URI)
                        .withValue("f_id", artist.id).withValue("f_name", artist.name)
                        .withValue("f_dbid", dbId).build());
            }
        }
        // applyBatch is skipped when no operation was added, as for playlists, tags and videos.
        if (!ops.isEmpty()) {
            context.getContentResolver().applyBatch("jp.co.melvovo.android.localplayer.free.playorder", ops);
        }
        // Ratings are read after the batch, so each lookup comes after its row was written. Songs
        // are matched by URI, albums by name and artist, and artists by name.
        for (AmpacheObject o : objects) {
            if (o instanceof AmpacheSong) {
                ((AmpacheSong) o).rating = CacheIndexHelper.getTrackRating(context, ((AmpacheSong) o).getUri());
            } else if (o instanceof AmpacheAlbum) {
                AmpacheAlbum album = (AmpacheAlbum) o;
                album.rating = CacheIndexHelper.getAlbumRating(context, album.name, album.artist);
            } else if (o instanceof AmpacheArtist) {
                ((AmpacheArtist) o).rating = CacheIndexHelper.getArtistRating(context, ((AmpacheArtist) o).name);
            }
        }
    }

    private void send(int what, Object obj) {
        // A cancelled loader posts nothing, so its results never reach a handler that has moved
        // on.
        if (!cancelled) {
            handler.sendMessage(handler.obtainMessage(what, obj));
        }
    }
}
