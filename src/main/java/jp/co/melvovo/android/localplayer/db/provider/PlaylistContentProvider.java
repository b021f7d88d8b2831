/*
 * Exposes three SQLite tables (playlist items, playlists and bookmarks) through content URIs, each
 * with a collection form and a numeric single-row form. onCreate only registers the URI patterns.
 * The database helper is created lazily by the first operation, and every operation shares that
 * one instance. Each operation maps the matched pattern to a table and adds an _id filter for
 * single-row URIs. After a change that touched rows, it notifies observers of the URI it was
 * called with. applyBatch wraps the default per-operation dispatch in one transaction, so a batch
 * commits or rolls back as a whole.
 */
package jp.co.melvovo.android.localplayer.db.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;

import jp.co.melvovo.android.localplayer.db.PlaylistSQLiteOpenHelper;

public class PlaylistContentProvider extends ContentProvider {
    /**
     * Every public URI and matcher pattern below is built from this authority, so it must match
     * the one the provider is registered under.
     */
    private static final String AUTHORITY = "jp.co.melvovo.android.localplayer.free.playlist";

    public static final Uri playlistItemUri = Uri.parse("content://"
            + AUTHORITY + "/tb_playlist_item");

    public static final Uri playlistUri = Uri.parse("content://" + AUTHORITY
            + "/tb_playlist");

    public static final Uri bookmarkUri = Uri.parse("content://" + AUTHORITY
            + "/tb_bookmark");

    private PlaylistSQLiteOpenHelper dbHelper = null;
    private UriMatcher uriMatcher = null;

    /**
     * Match codes returned by uriMatcher: the even codes are whole-table URIs, and the odd code
     * after each is the same table with a trailing numeric _id.
     */
    private static final int ALL_ITEMS = 0;
    private static final int ITEM = 1;
    private static final int ALL_PLAYLISTS = 2;
    private static final int PLAYLIST = 3;
    private static final int ALL_BOOKMARK = 4;
    private static final int BOOKMARK = 5;

    @Override
    public boolean onCreate() {
        // NO_MATCH makes unknown URIs match as -1, which no case below handles: query throws for
        // it, delete and update return 0, and insert returns null.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "tb_playlist_item", ALL_ITEMS);
        // The # wildcard only matches a segment of digits, so getLastPathSegment and parseId below
        // see a number.
        uriMatcher.addURI(AUTHORITY, "tb_playlist_item/#", ITEM);
        uriMatcher.addURI(AUTHORITY, "tb_playlist", ALL_PLAYLISTS);
        uriMatcher.addURI(AUTHORITY, "tb_playlist/#", PLAYLIST);
        uriMatcher.addURI(AUTHORITY, "tb_bookmark", ALL_BOOKMARK);
        uriMatcher.addURI(AUTHORITY, "tb_bookmark/#", BOOKMARK);
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // grouping and change notification are passed as URI query parameters
        String groupBy = uri.getQueryParameter("groupBy") != null ? uri
                .getQueryParameter("groupBy") : null;
        String having = uri.getQueryParameter("having") != null ? uri
                .getQueryParameter("having") : null;
        // Only presence counts, so any value, even notify=false, turns notification on.
        boolean notifyChange = uri.getQueryParameter("notify") != null;

        switch (uriMatcher.match(uri)) {
        case ALL_ITEMS:
            builder.setTables("tb_playlist_item");
            break;
        case ITEM:
            builder.setTables("tb_playlist_item");
            // appendWhere is ANDed with the caller's selection, so a selection can still narrow
            // the single-row result.
            builder.appendWhere("_id=" + uri.getLastPathSegment());
            break;
        case ALL_PLAYLISTS:
            builder.setTables("tb_playlist");
            break;
        case PLAYLIST:
            builder.setTables("tb_playlist");
            builder.appendWhere("_id=" + uri.getLastPathSegment());
            break;
        case ALL_BOOKMARK:
            builder.setTables("tb_bookmark");
            break;
        case BOOKMARK:
            builder.setTables("tb_bookmark");
            builder.appendWhere("_id=" + uri.getLastPathSegment());
            break;
        default:
            throw new IllegalArgumentException("Unknown URI");
        }
        // Reads go through the same lazily created helper as writes.
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        Cursor cursor = builder.query(db, projection, selection, selectionArgs,
                groupBy, having, sortOrder);

        // Without notify the cursor is not registered and will not see the notifyChange calls made
        // by insert, update or delete.
        if (notifyChange) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        // Collection URIs pass the caller's selection through, so a null selection deletes every
        // row of the table; single-row URIs ignore the selection and filter on the parsed id
        // alone.
        switch (uriMatcher.match(uri)) {
        case ALL_ITEMS:
            count = getDatabaseHelper().getWritableDatabase().delete(
                    "tb_playlist_item", selection, selectionArgs);
            break;
        case ITEM:
            count = getDatabaseHelper()
                    .getWritableDatabase()
                    .delete("tb_playlist_item", "_id = ?",
                            new String[] { String.valueOf(ContentUris.parseId(uri)) });
            break;
        case ALL_PLAYLISTS:
            count = getDatabaseHelper().getWritableDatabase().delete(
                    "tb_playlist", selection, selectionArgs);
            break;
        case PLAYLIST:
            count = getDatabaseHelper()
                    .getWritableDatabase()
                    .delete("tb_playlist", "_id = ?",
                            new String[] { String.valueOf(ContentUris.parseId(uri)) });
            break;
        case ALL_BOOKMARK:
            count = getDatabaseHelper().getWritableDatabase().delete(
                    "tb_bookmark", selection, selectionArgs);
            break;
        case BOOKMARK:
            count = getDatabaseHelper()
                    .getWritableDatabase()
                    .delete("tb_bookmark", "_id = ?",
                            new String[] { String.valueOf(ContentUris.parseId(uri)) });
            break;

        }
        // Observers are told about the URI as given; an unmatched URI falls through the switch
        // with count 0 and sends nothing.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri resultUri = null;
        // Only collection URIs accept inserts; a single-row URI leaves resultUri null, so nothing
        // is notified and null is returned.
        switch (uriMatcher.match(uri)) {
        case ALL_ITEMS:
            resultUri = ContentUris.withAppendedId(playlistItemUri,
                    getDatabaseHelper().getWritableDatabase().insert(
                            "tb_playlist_item", null, values));
            break;
        case ALL_PLAYLISTS:
            resultUri = ContentUris.withAppendedId(playlistUri,
                    getDatabaseHelper().getWritableDatabase().insert(
                            "tb_playlist", null, values));
            break;
        case ALL_BOOKMARK:
            resultUri = ContentUris.withAppendedId(bookmarkUri,
                    getDatabaseHelper().getWritableDatabase().insert(
                            "tb_bookmark", null, values));
            break;

        }
        // The notification goes to the collection URI passed in, not to the returned row URI.
        if (resultUri != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return resultUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int count = 0;
        // Same routing as delete: collection URIs use the caller's selection, and single-row URIs
        // replace it with _id = ? bound to the parsed id.
        switch (uriMatcher.match(uri)) {
        case ALL_ITEMS:
            count = getDatabaseHelper().getWritableDatabase().update(
                    "tb_playlist_item", values, selection, selectionArgs);
            break;
        case ITEM:
            count = getDatabaseHelper()
                    .getWritableDatabase()
                    .update("tb_playlist_item", values,
                            "_id = ?",
                            new String[] { String.valueOf(ContentUris.parseId(uri)) });
            break;
        case ALL_PLAYLISTS:
            count = getDatabaseHelper().getWritableDatabase().update(
                    "tb_playlist", values, selection, selectionArgs);
            break;
        case PLAYLIST:
            count = getDatabaseHelper()
                    .getWritableDatabase()
                    .update("tb_playlist", values,
                            "_id = ?",
                            new String[] { String.valueOf( ContentUris.parseId(uri)) });
            break;
        case ALL_BOOKMARK:
            count = getDatabaseHelper().getWritableDatabase().update(
                    "tb_bookmark", values, selection, selectionArgs);
            break;
        case BOOKMARK:
            count = getDatabaseHelper()
                    .getWritableDatabase()
                    .update("tb_bookmark",
                            values,
                            "_id = ?",
                            new String[] { String.valueOf(ContentUris.parseId(uri)) });
            break;
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // getWritableDatabase returns the helper's single open database, so the insert, update and
        // delete calls made by super.applyBatch all run inside this transaction.
        final SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        try {
            db.beginTransaction();
            // If any operation throws, setTransactionSuccessful is skipped and endTransaction
            // rolls back every earlier operation of the batch; notifications those operations
            // already sent still stand.
            final ContentProviderResult[] results = super
                    .applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Synchronized so that concurrent first calls from different binder threads create only one
     * helper.
     */
    private synchronized SQLiteOpenHelper getDatabaseHelper() {
        if (dbHelper == null) {
            dbHelper = new PlaylistSQLiteOpenHelper(getContext());
        }
        return dbHelper;
    }
}
