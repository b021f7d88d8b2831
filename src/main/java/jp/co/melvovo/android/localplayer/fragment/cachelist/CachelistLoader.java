/*
 * Builds, on a loader worker thread, the list of cached songs, albums or artists for the cache
 * list screen, and deletes album and artist rows that no longer have any cached tracks.
 * loadSearchResult takes one of three paths: a free-text query, a single album or artist target,
 * or the configured category. Each path queries a content provider into entries.items, then a
 * grouping step sorts those items and copies them into entries.displayItems with index headers
 * between them. albumsToDelete and artistsToDelete are filled during that pass and turned into one
 * batch of deletes at the end. The remaining methods follow the usual AsyncTaskLoader start, stop
 * and reset cycle.
 */
package jp.co.melvovo.android.localplayer.fragment.cachelist;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import jp.co.melvovo.android.localplayer.core.bean.HeaderInfo;
import jp.co.melvovo.android.localplayer.core.bean.IndexInfo;
import jp.co.melvovo.android.localplayer.core.bean.RatingHeaderInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchHint;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.core.bean.SpaceItem;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.AlbumInfo;
import jp.co.melvovo.android.localplayer.media.ArtistInfo;
import jp.co.melvovo.android.localplayer.media.Cache;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

/**
 * Loader that collects cached entries as a {@link SearchResult}.
 */
public class CachelistLoader extends
		AsyncTaskLoader {
	private static final String LOG_TAG = CachelistLoader.class
			.getSimpleName();
	/**
	 * Read by onStartLoading to redeliver an earlier result and cleared by onReset; while it is
	 * null, every start forces a new load.
	 */
	private SearchResult lastResult = null;
	private ContentResolver resolver;
	private Setting setting;
	private String query;
	/**
	 * Album or artist whose songs are listed when the loader is built with an item;
	 * loadSearchResult casts anything that is not an AlbumInfo to ArtistInfo.
	 */
	private RecyclerItem.IRecyclerItem target;

	/**
	 * Rows found with zero cached tracks during the current load; loadSearchResult deletes them in
	 * one batch once the list is built.
	 */
	private ArrayList<AlbumInfo> albumsToDelete = new ArrayList<AlbumInfo>();
	private ArrayList<ArtistInfo> artistsToDelete = new ArrayList<ArtistInfo>();

	/**
	 * Search constructor: a query that MiscUtils.isUnknown rejects is stored as null, so
	 * loadSearchResult falls through to the category branch because target is also null.
	 */
	public CachelistLoader(Context context, String query) {
		super(context);
		this.resolver = context.getContentResolver();
		// An unknown query means no query
		this.query = MiscUtils.isUnknown(query) ? null : query;
		this.setting = new Setting(context);
	}

	/**
	 * Constructor for one album or artist; query is forced to null so the target branch of
	 * loadSearchResult is taken.
	 */
	public CachelistLoader(Context context, RecyclerItem.IRecyclerItem item) {
		super(context);
		this.resolver = context.getContentResolver();
		this.query = null;
		this.target = item;
		this.setting = new Setting(context);
	}

	/* Runs on a worker thread */
	@Override
	public Object loadInBackground() {
		return loadSearchResult();
	}

	/**
	 * Branch order matters: a query wins over a target, and the category setting decides only when
	 * both are null. Example: built with an AlbumInfo, the result holds the album header, that
	 * album's songs filtered by the song rating, and index headers by section name.
	 */
	public SearchResult loadSearchResult() {

		LogUtil.debug(LOG_TAG, "loadInBackground");

		SearchResult entries = new SearchResult();
		// Each load queues only the rows it finds empty itself.
		albumsToDelete.clear();
		artistsToDelete.clear();

		if (query != null) {
			entries.searchMode = true;
			// Adds the rating header and puts the matching songs in entries.items; addSections
			// then sorts them and appends them after the header.
			addSearchSection(entries, query);

			// Query group
			addSections(entries, 0);

		} else if (target != null) {
			entries.searchMode = true;

			// target must be an AlbumInfo or an ArtistInfo; any other type fails the cast in the
			// else branch.
			if (target instanceof AlbumInfo) {
				addAlbumSection(entries, (AlbumInfo) target);
			} else {
				addArtistSection(entries, (ArtistInfo) target);
			}
			// Query group
			addSections(entries, 0);

		} else {
			// Category values: 0 lists albums, 1 lists artists, 2 lists every song grouped by sort
			// name; any other value leaves both lists empty.
			int group = setting.getCategoryType();
			if (group == 0) { // Album
				loadAlbums(entries);

				// Query group
				groupByAlbum(entries);

			} else if (group == 1) { // Artist
				loadArtists(entries);

				// Query group
				groupByArtist(entries);

			} else if (group == 2) {

				// The cast picks the String overload; a bare null would be ambiguous between the
				// String and SearchHint versions of addSearchSection.
				addSearchSection(entries, (String) null);

				// Query group
				addSections(entries, 1);
			}
		}

		// The spacer is skipped when displayItems is empty, which happens only for an unrecognised
		// category value, since every other branch adds a header.
		if (entries.displayItems.size() > 0) {
			// Trailing spacer at the end of the list
			entries.displayItems.add(new RecyclerItem(new SpaceItem()));
		}

		// Builds one delete per empty album or artist row, addressed by its id, so that all of
		// them go to the play-order provider in a single applyBatch call.
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		for (AlbumInfo info : albumsToDelete) {
			operations.add(ContentProviderOperation.newDelete(
					ContentUris.withAppendedId(
							PlayOrderContentProvider.ALBUM_URI, info.id))
					.build());
		}
		for (ArtistInfo info : artistsToDelete) {
			operations.add(ContentProviderOperation.newDelete(
					ContentUris.withAppendedId(
							PlayOrderContentProvider.ARTIST_URI, info.id))
					.build());
		}
		// Failures are only printed and the entries are still returned; the same rows will be
		// found empty and queued again on the next load.
		if (operations.size() > 0) {
			try {
				getContext()
						.getContentResolver()
						.applyBatch(
								"jp.co.melvovo.android.localplayer.free.playorder",
								operations);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}
		}

		return entries;
	}

	/**
	 * Called when there is new data to deliver to the client. The super class
	 * will take care of delivering it; the implementation here just adds a
	 * little more logic.
	 */
	@Override
	public void deliverResult(Object listOfData) {
		// The cast assumes every result handed to the loader came from loadInBackground.
		deliverSearchResult((SearchResult) listOfData);
	}

	/**
	 * Called when there is new data to deliver to the client. The super class
	 * will take care of delivering it; the implementation here just adds a
	 * little more logic.
	 */
	public void deliverSearchResult(SearchResult data) {
		if (isReset()) {
			// An async query came in while the loader is stopped. We
			// don't need the result.
			return;
		}

		if (isStarted()) {
			// If the Loader is currently started, we can immediately
			// deliver its results.
			super.deliverResult(data);
		}
	}

	/**
	 * Handles a request to start the Loader.
	 */
	@Override
	protected void onStartLoading() {
		if (lastResult != null) {
			// If we currently have a result available, deliver it
			// immediately.
			deliverSearchResult(lastResult);
		}

		if (takeContentChanged() || lastResult == null) {
			// If the data has changed since the last time it was
			// loaded
			// or is not currently available, start a load.
			forceLoad();
		}
	}

	/**
	 * Handles a request to stop the Loader.
	 */
	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	/**
	 * Handles a request to completely reset the Loader.
	 */
	@Override
	protected void onReset() {
		// Ensure the loader is stopped
		onStopLoading();

		if (lastResult != null) {
			lastResult = null;
		}
	}

	/**
	 * Builds the song query for one album, always with searchType 1 and track order. A null artist
	 * marks an album merged by loadAlbums and matches the album name with any of its collected
	 * artists or no artist. An artist containing the unknown-artist label matches any artist
	 * containing "unknown" or none. Otherwise album and artist must both match exactly. Unless
	 * no-file entries are shown, rows without f_filepath are excluded.
	 */
	public static SearchHint createAlbumHint(Context context, Setting setting,
			AlbumInfo target) {
		SearchHint hint = new SearchHint();
		if (target.artist == null) {
			hint.searchType = 1;
			StringBuilder where = new StringBuilder();
			where.append("f_album").append(" = ? AND ( ");
			hint.whereArgs = new ArrayList<String>();
			hint.whereArgs.add(target.album);
			// whereArgs already holds the album, so a size above 1 means an artist term was
			// written and the next one needs OR. Example: artists [A, B] give f_album = ? AND (
			// f_artist = ? OR f_artist = ? OR f_artist IS NULL ) with args [album, A, B].
			for (String artist : target.artists) {
				if (hint.whereArgs.size() > 1) {
					where.append(" OR ");
				}
				where.append("f_artist").append(" = ? ");
				hint.whereArgs.add(artist);
			}
			// The IS NULL term is always appended, so with no artists the group reduces to (
			// f_artist IS NULL ).
			if (target.artists.size() > 0) {
				where.append(" OR ");
			}
			where.append("f_artist").append(" IS NULL )");
			if(!setting.isShowNoFileEntries()){
				where.append(" AND ").append("f_filepath").append(" NOT NULL");
			}
			hint.where = where.toString();
			hint.sortOrder = "f_track,_id";

		} else if (target.artist
				.contains(context.getString(R.string.label_unknown_artist))) {
			// Reached for the entries that loadAlbums names '#' plus the unknown-artist label;
			// contains() is used because of that '#' prefix.
			hint.searchType = 1;
			if(setting.isShowNoFileEntries()){
				hint.where = "f_album = ? AND (f_artist"
						+ " LIKE '%' || ? || '%'  OR f_artist"
						+ " IS NULL )";
			}else{
				hint.where = "f_album = ? AND (f_artist"
						+ " LIKE '%' || ? || '%'  OR f_artist"
						+ " IS NULL ) AND f_filepath NOT NULL";
				
			}
			hint.whereArgs = new ArrayList<String>();
			hint.whereArgs.add(target.album);
			// The bound value is the literal word, not the localised label, so the LIKE matches
			// stored artist names that contain it.
			hint.whereArgs.add("unknown");
			hint.sortOrder = "f_track,_id";

		} else {
			hint.searchType = 1;
			if(setting.isShowNoFileEntries()){
				hint.where = "f_album = ? AND f_artist  = ?";
			}else{
				hint.where = " (f_album = ? AND f_artist  = ? ) AND "
						+ "f_filepath NOT NULL";
			}
			hint.whereArgs = new ArrayList<String>();
			hint.whereArgs.add(target.album);
			hint.whereArgs.add(target.artist);
			hint.sortOrder = "f_track,_id";
		}
		return hint;
	}

	/**
	 * Uses searchType 2. The unknown-artist entry built by loadArtists gets a LIKE-or-NULL filter
	 * sorted by album and track. Any other artist becomes an artist: query; for artist X the
	 * string is artist:X" whose trailing quote selects the exact f_artist = ? branch of
	 * createSearchHint with argument X.
	 */
	public static SearchHint createArtistHint(Context context, Setting setting,
			ArtistInfo target) {
		SearchHint hint = null;
		if (target.artist.contains(context.getString(R.string.label_unknown_artist))) {
			hint = new SearchHint();
			hint.searchType = 2;
			if(setting.isShowNoFileEntries()){
				hint.where = "f_artist LIKE '%' || ? || '%'  OR "
					+ "f_artist IS NULL";
			}else{
			hint.where = " (f_artist LIKE '%' || ? || '%'  OR "
					+ "f_artist IS NULL ) AND "
					+ "f_filepath NOT NULL";
			}
			hint.whereArgs = new ArrayList<String>();
			hint.whereArgs.add("unknown");
			hint.sortOrder = "lower(f_album),f_track,_id";

		} else {
			hint = createSearchHint(setting, "artist:" + target.getTitle()
					+ "\"");
		}
		return hint;
	}

	/**
	 * Turns a query into a filter. The prefixes album:, artist: and title: each search one column
	 * and return early with their own searchType and sort. A trailing double quote asks for an
	 * exact match; otherwise a prefix LIKE is used. Other text is matched as a substring of title,
	 * album or artist with searchType 0. Example: album:Blue gives f_album LIKE ? || '%' with
	 * argument Blue.
	 */
	public static SearchHint createSearchHint(Setting setting, String query) {
		SearchHint hint = new SearchHint();
		if (!MiscUtils.isEmpty(query)) {
			if(setting.isShowNoFileEntries()){
				hint.where = "";
			}else{
				// The trailing AND lets each branch below append its own term straight after the
				// file-path condition.
				hint.where = "f_filepath IS NOT NULL AND ";
			}
			if (query.startsWith("album:")) {
				hint.searchType = 1;
				if (query.charAt(query.length() - 1) == '"') {
					hint.where += "f_album = ?";
					// The closing quote is dropped before the prefix is cut off, so it never
					// reaches the bound argument.
					query = query.substring(0, query.length() - 1);
				} else {
					hint.where += "f_album LIKE ? || '%' ";
				}
				hint.whereArgs.add(query.substring("album:".length()));
				hint.sortOrder = "f_track,_id";
				return hint;
			} else if (query.startsWith("artist:")) {
				hint.searchType = 2;
				if (query.charAt(query.length() - 1) == '"') {
					hint.where += "f_artist = ?";
					query = query.substring(0, query.length() - 1);
				} else {
					hint.where += "f_artist LIKE ? || '%' ";
				}
				hint.whereArgs.add(query.substring("artist:".length()));
				hint.sortOrder = "lower(f_album),f_track,_id";
				return hint;
			} else if (query.startsWith("title:")) {
				hint.searchType = 3;
				if (query.charAt(query.length() - 1) == '"') {
					hint.where += "f_title = ?";
					query = query.substring(0, query.length() - 1);
				} else {
					hint.where += "f_title LIKE ? || '%' ";
				}
				hint.whereArgs.add(query.substring("title:".length()));
				hint.sortOrder = "lower(f_artist),f_album,f_track,_id";
				return hint;
			} else {
				// The same text is bound three times, once for each column.
				hint.where += " ( f_title"
						+ " LIKE '%' || ? || '%' " + "OR f_album"
						+ " LIKE '%' || ? || '%' " + "OR f_artist"
						+ " LIKE '%' || ? || '%' )";
				hint.whereArgs.add(query);
				hint.whereArgs.add(query);
				hint.whereArgs.add(query);
			}
		} else {
			// With no query the only possible condition is the file-path check, which is skipped
			// when no-file entries are shown.
			if(setting.isShowNoFileEntries()){
				hint.where = "" + hint.where;
			}else{
				hint.where = hint.where + "f_filepath IS NOT NULL";	
			}
		}
		// Reached only by the free-text and empty-query paths; the prefixed searches have already
		// returned.
		hint.searchType = 0;
		hint.sortOrder = "lower(f_artist),f_album,f_track,_id";
		return hint;
	}

	/**
	 * Adds a header with the album title, refreshes info.artPath from the album row, then appends
	 * the album's songs. An id of -1 skips the row lookup. The passed-in AlbumInfo is changed in
	 * place.
	 */
	private void addAlbumSection(SearchResult entries, AlbumInfo info) {
		HeaderInfo header = new HeaderInfo(info.getTitle());
		RecyclerItem section = new RecyclerItem(header);
		entries.displayItems.add(section);

		if (info.id != -1) {
			Cursor cursor = null;
			try {
				cursor = resolver.query(ContentUris.withAppendedId(
						PlayOrderContentProvider.ALBUM_URI, info.id),
						new String[] { "f_album_art" }, null, null, null);
				// Only the first row is read; if no row comes back, artPath keeps its earlier
				// value.
				if (cursor != null && cursor.moveToNext()) {
					info.artPath = cursor.getString(0);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		addSearchSection(entries, createAlbumHint(getContext(), setting, info));
	}

	/**
	 * Same steps as addAlbumSection, reading the artist row's art column and using
	 * createArtistHint.
	 */
	private void addArtistSection(SearchResult entries, ArtistInfo info) {
		HeaderInfo header = new HeaderInfo(info.getTitle());
		RecyclerItem section = new RecyclerItem(header);
		entries.displayItems.add(section);

		if (info.id != -1) {
			Cursor cursor = null;
			try {
				cursor = resolver.query(ContentUris.withAppendedId(
						PlayOrderContentProvider.ARTIST_URI, info.id),
						new String[] { "f_artist_art" }, null, null, null);
				if (cursor != null && cursor.moveToNext()) {
					info.artPath = cursor.getString(0);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		addSearchSection(entries, createArtistHint(getContext(), setting, info));
	}

	/**
	 * Adds a rating header, then the songs matching the query. The song rating is concatenated as
	 * a literal number rather than bound, for example rating 3.5 appends AND f_rating >= 3.5; with
	 * an empty filter it stands alone.
	 */
	private void addSearchSection(SearchResult entries, String query) {
		float rating = setting.getSongRatingFilter();

		// EntryList Header
		RatingHeaderInfo info = new RatingHeaderInfo(rating);
		RecyclerItem section = new RecyclerItem(info);
		entries.displayItems.add(section);

		SearchHint hint = createSearchHint(setting, query);
		if (rating > 0) {
			if (hint.where != null && hint.where.length() > 0) {
				hint.where += " AND f_rating >= " + rating;
			} else {
				hint.where = "f_rating >= " + rating;
			}

		}
		queryCaches(entries, hint);
	}

	/** The songs of an album or artist, narrowed by the song rating filter. */
	private void addSearchSection(SearchResult entries, SearchHint hint) {
		// No header is added here because the caller has already added one. The existing filter is
		// parenthesised so its ORs stay grouped, and the rating is bound as an argument. Example:
		// f_album = ? AND f_artist = ? with rating 4 becomes (f_album = ? AND f_artist = ?) AND
		// f_rating >= ? and 4.0 is added to whereArgs.
		float rating = setting.getSongRatingFilter();
		if (rating > 0) {
			hint.where = MiscUtils.isEmpty(hint.where) ? "f_rating >= ?"
					: "(" + hint.where + ") AND f_rating >= ?";
			hint.whereArgs.add(String.valueOf(rating));
		}
		queryCaches(entries, hint);
	}

	/**
	 * Runs the hint against the rating index and appends one Cache item per row to entries.items
	 * only; displayItems is filled later by addSections. hint and its whereArgs must be non-null,
	 * since both are used before the query.
	 */
	private void queryCaches(SearchResult entries, SearchHint hint) {
		// is search mode
		if (hint != null && !MiscUtils.isEmpty(hint.where)) {
			entries.searchMode = true;
		}

		Cursor cursor = null;
		try {
			LogUtil.debug(LOG_TAG, "searchType:" + hint.searchType);
			LogUtil.debug(LOG_TAG, "where:" + hint.where);
			LogUtil.debug(LOG_TAG, "whereArgs:" + hint.whereArgs);
			LogUtil.debug(LOG_TAG, "sortOrder:" + hint.sortOrder);
			cursor = getContext().getContentResolver().query(
					PlayOrderContentProvider.RATING_INDEX_URI, null, hint.where,
					hint.whereArgs.toArray(new String[0]), hint.sortOrder);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					Cache item = new Cache().fromCursor(cursor);
					RecyclerItem entry = new RecyclerItem(item);
					entries.items.add(entry);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Lists albums from the album rating index ordered by lowercase artist and counts each album's
	 * cached tracks. Albums with no artist are renamed '#' plus the unknown-artist label and count
	 * tracks whose artist is null. Albums whose own name is unknown are dropped without being
	 * counted or deleted. Albums with zero tracks are queued for deletion.
	 */
	private void loadAlbums(SearchResult entries) {
		Cursor cursor = null;

		float rating = setting.getAlbumRatingFilter();
		// EntryList Header
		RatingHeaderInfo info = new RatingHeaderInfo(rating);
		RecyclerItem section = new RecyclerItem(info);
		entries.displayItems.add(section);
		String qstr = null;
		if (rating > 0) {
			// The rating is concatenated into the selection, so no selection arguments are passed.
			qstr = "f_rating >= " + rating;
			entries.searchMode = true;
		}

		try {
			cursor = getContext().getContentResolver().query(
					PlayOrderContentProvider.ALBUM_RATING_INDEX_URI,
					new String[] {
							"tb_album._id",
							"f_album",
							"f_artist",
							"f_album_art",
							"f_rating"},
					qstr, null, "lower(f_artist)");
			// Keyed by album name; holds the first entry of each name that had fewer than 4
			// tracks, so later small entries with the same name fold into it.
			HashMap<String, AlbumInfo> collapsing = new HashMap<String, AlbumInfo>();
			if (cursor != null && cursor.moveToFirst()) {
				do {
					AlbumInfo album = new AlbumInfo();
					album.id = cursor.getLong(0);
					album.album = cursor.getString(1);
					album.artist = cursor.getString(2);
					album.artPath = cursor.getString(3);
					album.rating = cursor.getFloat(4);
					// unknown handling
					if (!MiscUtils.isUnknown(album.artist)) {
						album.artists.add(album.artist);
					}
					if (MiscUtils.isUnknown(album.album)
							|| MiscUtils.isUnknown(album.artist)) {
						// An unknown album name skips the row whatever its artist is; it is
						// neither listed nor deleted.
						if (!MiscUtils.isUnknown(album.album)) {
							album.artist = "#"
									+ getContext().getString(
											R.string.label_unknown_artist);

							album.trackCount = CacheIndexHelper.getCount(getContext(),
									PlayOrderContentProvider.CACHE_INDEX_URI,
									"f_album = ? AND f_artist"
											+ " IS NULL", new String[] {
											album.album});
							if (album.trackCount > 0) {
								// Albums with only a few tracks are merged by album name
								if (album.trackCount < 4) {
									AlbumInfo info2 = collapsing
											.get(album.album);
									if (info2 != null) {
										// Nulling the artist marks the entry as merged:
										// groupByAlbum files it under '#' plus the various label,
										// and createAlbumHint answers it with the artists-list
										// query.
										info2.trackCount += album.trackCount;
										info2.artist = null;
										// The row is counted into the earlier entry instead of
										// becoming a second list item.
										continue;
									} else {
										collapsing.put(album.album, album);
									}
								}
								RecyclerItem entry = new RecyclerItem(album);
								entries.items.add(entry);
							} else {
								// With zero cached tracks the row is queued for deletion instead
								// of being shown.
								albumsToDelete.add(album);
							}
						}
					} else {
						album.trackCount = CacheIndexHelper
								.getCount(getContext(),
										PlayOrderContentProvider.CACHE_INDEX_URI,
										"f_album = ? AND "
												+ "f_artist = ?",
										new String[] { album.album, album.artist });
						if (album.trackCount > 0) {
							if (album.trackCount < 4) {
								AlbumInfo info2 = collapsing.get(album.album);
								if (info2 != null) {
									info2.trackCount += album.trackCount;
									info2.artist = null;
									// In this branch the merged artist's name is kept in the list
									// so the album query still finds those songs.
									info2.artists.add(album.artist);
									continue;
								} else {
									collapsing.put(album.album, album);
								}
							}
							RecyclerItem entry = new RecyclerItem(album);
							entries.items.add(entry);
						} else {
							albumsToDelete.add(album);
						}
					}
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Lists artists from the artist rating index with their cached track and album counts and
	 * queues artists with zero tracks for deletion. It then appends one extra entry that collects
	 * unknown artists.
	 */
	private void loadArtists(SearchResult entries) {
		Cursor cursor = null;

		float rating = setting.getArtistRatingFilter();
		// EntryList Header
		RatingHeaderInfo info = new RatingHeaderInfo(rating);
		RecyclerItem section = new RecyclerItem(info);
		entries.displayItems.add(section);
		String qstr = null;
		if (rating > 0) {
			qstr = "f_rating >= " + rating;
			entries.searchMode = true;
		}

		try {
			cursor = getContext().getContentResolver().query(
					PlayOrderContentProvider.ARTIST_RATING_INDEX_URI,
					new String[] {
							"tb_artist._id",
							"f_artist",
							"f_artist_art",
							"f_rating"},
					qstr, null, "lower(f_artist)");
			if (cursor != null && cursor.moveToFirst()) {
				do {
					ArtistInfo artist = new ArtistInfo();
					artist.id = cursor.getLong(0);
					artist.artist = cursor.getString(1);
					artist.artPath = cursor.getString(2);
					artist.rating = cursor.getFloat(3);
					artist.trackCount = CacheIndexHelper
							.getCount(getContext(),
									PlayOrderContentProvider.CACHE_INDEX_URI,
									"f_artist = ?",
									new String[] { artist.artist });
					// albumCount counts album rows for this artist, not cached tracks.
					artist.albumCount = CacheIndexHelper.getCount(getContext(),
							PlayOrderContentProvider.ALBUM_URI, "f_artist"
									+ " = ?", new String[] { artist.artist });
					if (artist.trackCount > 0) {
						RecyclerItem entry = new RecyclerItem(artist);
						entries.items.add(entry);
					} else {
						artistsToDelete.add(artist);
					}
				} while (cursor.moveToNext());
			}

			// Unknown
			ArtistInfo artist = new ArtistInfo();
			artist.artist = "#"
					+ getContext()
							.getString(R.string.label_unknown_artist);
			artist.trackCount = CacheIndexHelper
					.getCount(getContext(),
							PlayOrderContentProvider.CACHE_INDEX_URI,
							"f_artist LIKE '%' || ? || '%'  OR "
									+ "f_artist IS NULL",
							new String[] { "unknown" });
			artist.albumCount = artist.trackCount;
			if (artist.trackCount > 0) {
				RecyclerItem entry = new RecyclerItem(artist);
				entries.items.add(entry);
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Sorts the songs in entries.items and copies them into displayItems, adding an IndexInfo
	 * header before the first song of each new key. Group 0 keys on the section name, and group 1
	 * on the upper-cased first letter of the sort name. For group 2 the comparator returns 0, so
	 * query order is kept and the key is the first letter of the index name. Songs with an empty
	 * key get no header but are still listed.
	 */
	private void addSections(SearchResult entries, final int group) {
		HashMap<String, SectionItem> sectionIndexs = new HashMap<String, SectionItem>();
		Collections.sort(entries.items,
				new Comparator<RecyclerItem>() {
					@Override
					public int compare(RecyclerItem object1,
							RecyclerItem object2) {
						Cache file1 = (Cache) object1
								.getData();
						Cache file2 = (Cache) object2
								.getData();
						// Section names are compared as they are, while group 1 passes sort names
						// through MiscUtils.toText first.
						if (group == 0) {
							return file1.getSectionName().compareTo(
									file2.getSectionName());
						} else if (group == 1) {
							return MiscUtils.toText(file1.getSortName())
									.compareTo(MiscUtils.toText(file2.getSortName()));
						}
						return 0;
					}
				});
		// i is the position in the sorted items list; registerSection stores it as the first index
		// of a new key.
		for (int i = 0; i < entries.items.size(); i++) {
			RecyclerItem entry = entries.items.get(i);
			Cache obj = (Cache) entry.getData();
			if (group == 0) {
				final String title = obj.getSectionName();
				if (!MiscUtils.isEmpty(title)) {
					if (registerSection(sectionIndexs, title, i)) {
						IndexInfo section = new IndexInfo(title);
						RecyclerItem dispEntry = new RecyclerItem(section);
						entries.displayItems.add(dispEntry);
					}
				}
			} else if (group == 1) {
				final String title = obj.getSortName();
				if (!MiscUtils.isEmpty(title)) {
					final String key = getSectionKey(title);
					// registerSection returns true only the first time a key appears, so each key
					// gets exactly one header even if it shows up again later.
					if (registerSection(sectionIndexs, key, i)) {

						IndexInfo section = new IndexInfo(key);
						RecyclerItem dispEntry = new RecyclerItem(section);
						entries.displayItems.add(dispEntry);
					}
				}
			} else if (group == 2) {
				final String title = obj.getIndexName();
				if (!MiscUtils.isEmpty(title)) {
					final String key = getSectionKey(title);
					if (registerSection(sectionIndexs, key, i)) {
						IndexInfo section = new IndexInfo(key);
						RecyclerItem dispEntry = new RecyclerItem(section);
						entries.displayItems.add(dispEntry);
					}
				}
			}
			entries.displayItems.add(entry);
		}
	}

	/**
	 * Sorts albums by artist name and copies them into displayItems, treating merged albums (null
	 * artist) as '#' plus the various label. When the section index setting is on, a one-letter
	 * header goes before the first album of each artist initial. Example: Abba and Air share the
	 * header A, and a merged album gets #.
	 */
	private void groupByAlbum(SearchResult entries) {
		HashMap<String, SectionItem> sectionIndexs = new HashMap<String, SectionItem>();
		Collections.sort(entries.items,
				new Comparator<RecyclerItem>() {
					@Override
					public int compare(RecyclerItem object1,
							RecyclerItem object2) {
						AlbumInfo album1 = (AlbumInfo) object1
								.getData();
						AlbumInfo album2 = (AlbumInfo) object2
								.getData();

						String artistname1 = album1.artist;
						String artistname2 = album2.artist;
						if (artistname1 == null) {
							artistname1 = "#"
									+ getContext().getString(
											R.string.label_various);
						}
						if (artistname2 == null) {
							artistname2 = "#"
									+ getContext().getString(
											R.string.label_various);
						}
						return MiscUtils.toText(artistname1).compareTo(
								MiscUtils.toText(artistname2));
					}
				});
		// With the index off, the sorted items are appended unchanged after the rating header.
		if (setting.isShowSectionIndex()) {
			for (int i = 0; i < entries.items.size(); i++) {
				RecyclerItem entry = entries.items.get(i);
				String artistname = ((AlbumInfo) entry.getData()).artist;
				if (artistname == null) {
					artistname = "#"
							+ getContext()
									.getString(R.string.label_various);
				}
				final String key = getSectionKey(artistname);
				if (registerSection(sectionIndexs, key, i)) {
					IndexInfo section = new IndexInfo(key);
					RecyclerItem dispEntry = new RecyclerItem(section);
					entries.displayItems.add(dispEntry);
				}
				entries.displayItems.add(entry);
			}
		} else {
			entries.displayItems.addAll(entries.items);
		}
	}

	/**
	 * Sorts artists by name through MiscUtils.toText and copies them into displayItems, adding a
	 * first-letter header for each new initial when the section index is on; the unknown entry's
	 * leading '#' gives it the header #.
	 */
	private void groupByArtist(SearchResult entries) {
		HashMap<String, SectionItem> sectionIndexs = new HashMap<String, SectionItem>();
		Collections.sort(entries.items,
				new Comparator<RecyclerItem>() {
					@Override
					public int compare(RecyclerItem object1,
							RecyclerItem object2) {
						ArtistInfo artist1 = (ArtistInfo) object1
								.getData();
						ArtistInfo artist2 = (ArtistInfo) object2
								.getData();
						return MiscUtils.toText(artist1.artist).compareTo(
								MiscUtils.toText(artist2.artist));
					}
				});
		if (setting.isShowSectionIndex()) {
			for (int i = 0; i < entries.items.size(); i++) {
				RecyclerItem entry = entries.items.get(i);
				ArtistInfo artist = (ArtistInfo) entry.getData();
				// getSectionKey reads artist.artist directly, so every artist that reaches this
				// point needs a non-null name.
				final String key = getSectionKey(artist.artist);
				if (registerSection(sectionIndexs, key, i)) {
					IndexInfo section = new IndexInfo(key);
					RecyclerItem dispEntry = new RecyclerItem(section);
					entries.displayItems.add(dispEntry);
				}
				entries.displayItems.add(entry);
			}
		} else {
			entries.displayItems.addAll(entries.items);
		}
	}

	/**
	 * Returns the first character upper-cased; for example "beatles" gives "B", and '#' plus a
	 * label gives "#". An empty string gives an empty key, and the argument must not be null.
	 */
	private String getSectionKey(String target) {
		if (target.length() > 0) {
			return target.substring(0, 1).toUpperCase();
		}
		return "";
	}

	/**
	 * Records the first index of a key and counts later repeats, returning true only on the first
	 * sighting; the callers use that to add a header. Example: keys A, A, B at 0, 1, 2 return
	 * true, false, true and leave A with count 2 and index 0.
	 */
	private boolean registerSection(HashMap<String, SectionItem> sectionIndexs,
			String key, int i) {
		SectionItem sectionItem = sectionIndexs.get(key);
		if (sectionItem != null) {
			sectionItem.count++;
			return false;
		} else {
			sectionItem = new SectionItem(i, key);
			sectionItem.count = 1;
			sectionIndexs.put(key, sectionItem);
		}
		return true;
	}

	/** A section key's first position in entries.items and its number of entries. */
	static class SectionItem {
		int index;
		String key;
		int count;

		SectionItem(int index, String key) {
			this.index = index;
			this.key = key;
		}
	}
}
