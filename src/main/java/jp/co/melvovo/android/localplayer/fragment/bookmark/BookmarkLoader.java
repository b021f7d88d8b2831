/*
 * Reads every bookmark row off the main thread and turns each one into a media list entry for the
 * bookmark list. loadInBackground delegates to loadBookmarks. loadBookmarks queries the provider's
 * bookmark URI in _id order, copies the columns of each row into a MediaMetaInfo, and appends a
 * trailing Space entry when any bookmark exists. The query carries no notify parameter, so the
 * cursor is not watched for changes.
 */
package jp.co.melvovo.android.localplayer.fragment.bookmark;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.core.bean.SpaceItem;
import jp.co.melvovo.android.localplayer.db.provider.PlaylistContentProvider;

public class BookmarkLoader extends AsyncTaskLoader {
    public BookmarkLoader(Context context) {
        super(context);
    }

    @Override
    public Object loadInBackground() {
        return loadBookmarks();
    }

    /**
     * Public and synchronous, so calling it directly runs the query on the caller's thread.
     */
    public SearchResult loadBookmarks() {
        SearchResult result = new SearchResult();
        Cursor cursor = null;
        try {
            ContentResolver cr = getContext().getContentResolver();
            // A null projection returns all columns, and ordering by _id lists bookmarks in
            // ascending id order.
            cursor = cr.query(PlaylistContentProvider.bookmarkUri, null, null, null,
                    "_id");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    MediaMetaInfo item = new MediaMetaInfo();

                    item.setId(cursor.getLong(cursor
                            .getColumnIndex("_id")));
                    item.setUri(cursor.getString(cursor
                            .getColumnIndex("f_uri")));
                    item.setTitle(cursor.getString(cursor
                            .getColumnIndex("f_title")));
                    item.setArtist(cursor.getString(cursor
                            .getColumnIndex("f_artist")));
                    item.setAlbum(cursor.getString(cursor
                            .getColumnIndex("f_album")));
                    item.setAlbumArt(cursor.getString(cursor
                            .getColumnIndex("f_albumart")));
                    item.setMimeType(cursor.getString(cursor
                            .getColumnIndex("f_mime")));
                    item.setPosition(cursor.getLong(cursor
                            .getColumnIndex("f_position")));
                    item.setDuration(cursor.getLong(cursor
                            .getColumnIndex("f_duration")));
                    item.setOriginalTitle(cursor.getString(cursor
                            .getColumnIndex("f_orig_title")));
                    item.setType(1);

                    RecyclerItem recyclerItem = new RecyclerItem(item);
                    result.items.add(recyclerItem);
                } while (cursor.moveToNext());
            }
            // Example: three rows give four entries, the last a Space entry that the adapter maps
            // to view type 0; an empty table yields an empty list with no Space entry.
            if (result.items.size() > 0) {
                result.items.add(new RecyclerItem(new SpaceItem()));
            }

        } finally {
            // Closing in finally releases the cursor even if a column read throws midway.
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
}
