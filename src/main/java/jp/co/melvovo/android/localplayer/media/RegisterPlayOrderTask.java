package jp.co.melvovo.android.localplayer.media;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.fragment.localfile.PlaylistParser;
import jp.co.melvovo.android.localplayer.service.MediaPlayerService;
import jp.co.melvovo.android.localplayer.util.LogUtil;

/**
 * Puts the tracks of the given rows into the play order (tb_playorder): Replace makes them the
 * whole play order and the player plays the first, Add appends them, Insert puts them after the
 * current track (at the top when there is none). Rows that are not tracks are expanded through
 * the item selector, playlist files through the parser. The result is null, or the error text.
 */
public class RegisterPlayOrderTask extends AsyncTask<RecyclerItem, Void, String> {
    private static final String TAG = RegisterPlayOrderTask.class.getSimpleName();

    protected final Context context;
    private final ItemSelector itemSelector;
    private final PlaylistParser parser;
    private final RegisterType registerType;

    /**
     * Plays the rows' tracks in place of the play order.
     */
    public RegisterPlayOrderTask(Context context, ItemSelector itemSelector) {
        this(context, itemSelector, null, RegisterType.Replace);
    }

    public RegisterPlayOrderTask(Context context, ItemSelector itemSelector, PlaylistParser parser,
            RegisterType registerType) {
        this.context = context;
        this.itemSelector = itemSelector;
        this.parser = parser;
        this.registerType = registerType;
    }

    @Override
    protected String doInBackground(RecyclerItem... items) {
        try {
            List<ITrack> tracks = selectTracks(itemSelector, parser, items);
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            List<Long> ids = new ArrayList<Long>();
            int position = 0;
            if (registerType == RegisterType.Replace) {
                operations.add(ContentProviderOperation.newDelete(PlayOrderContentProvider.PLAYORDER_URI).build());
            } else {
                Cursor cursor = context.getContentResolver().query(PlayOrderContentProvider.PLAYORDER_URI,
                        new String[] {"_id", "f_state"}, null, null, "f_index,_id");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        ids.add(cursor.getLong(0));
                        if (cursor.getInt(1) != 0) {
                            position = ids.size();
                        }
                    }
                    cursor.close();
                }
                if (registerType == RegisterType.Add) {
                    position = ids.size();
                }
            }
            // f_index runs 0, 1, 2... in play order; the entries after the insert position move
            // down by the number of tracks.
            for (int i = position; i < ids.size(); i++) {
                operations.add(ContentProviderOperation.newUpdate(
                        ContentUris.withAppendedId(PlayOrderContentProvider.PLAYORDER_URI, ids.get(i)))
                        .withValue("f_index", i + tracks.size()).build());
            }
            for (int i = 0; i < tracks.size(); i++) {
                ITrack track = tracks.get(i);
                operations.add(ContentProviderOperation.newInsert(PlayOrderContentProvider.PLAYORDER_URI)
                        .withValue("f_index", position + i)
                        .withValue("f_uri", track.getUri())
                        .withValue("f_title", track.getTitle())
                        .withValue("f_artist", track.getArtist())
                        .withValue("f_album", track.getAlbum())
                        .withValue("f_albumart", track.getAlbumArt())
                        .withValue("f_mime", track.getMimeType())
                        .withValue("f_duration", track.getDuration())
                        .build());
            }
            context.getContentResolver().applyBatch(PlayOrderContentProvider.PLAYORDER_URI.getAuthority(), operations);
            return null;
        } catch (Exception e) {
            LogUtil.error(TAG, "register", e);
            return e.toString();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        onRegistered(result);
    }

    /**
     * After the registration: null, or the error text (shown). A new play order starts playing.
     */
    protected void onRegistered(String result) {
        if (result != null) {
            Toast.makeText(context, result, Toast.LENGTH_LONG).show();
        } else if (registerType == RegisterType.Replace) {
            Intent intent = new Intent(context, MediaPlayerService.class);
            intent.setAction("reset");
            context.startService(intent);
        }
    }

    /**
     * The tracks of the rows in order: tracks as they are, playlist files (with a parser) by their
     * entries, other rows by what the selector gives for them, down to the tracks.
     */
    static List<ITrack> selectTracks(ItemSelector itemSelector, PlaylistParser parser, RecyclerItem[] items)
            throws Exception {
        List<ITrack> tracks = new ArrayList<ITrack>();
        for (RecyclerItem item : items) {
            if (item.getData() instanceof ITrack) {
                tracks.add((ITrack) item.getData());
            } else if (item.getData() instanceof FileViewItem && parser != null) {
                tracks.addAll(parser.parse((FileViewItem) item.getData()));
            } else if (itemSelector != null) {
                List<RecyclerItem> children = itemSelector.selectItems(item);
                children.remove(item);
                tracks.addAll(selectTracks(itemSelector, parser, children.toArray(new RecyclerItem[0])));
            }
        }
        return tracks;
    }
}
