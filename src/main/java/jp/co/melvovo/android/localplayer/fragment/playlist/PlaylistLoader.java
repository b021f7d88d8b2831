/*
 * Fills the playlist screen on a loader thread, choosing the source by the current item's data.
 * With nothing open it lists the playlists of the chosen source: database and MediaStore rows go
 * through addPlaylists, which marks each row with where it came from, and matching files in the
 * app's folder become file rows. Opening a playlist row reads its tracks back from that same
 * source through addPlaylistTracks. A file row is read by the local playlist parser, and the
 * play-order row lists tracks by their ids. displayItems is a plain copy of items, with no header
 * or space rows.
 */
package jp.co.melvovo.android.localplayer.fragment.playlist;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.AsyncTaskLoader;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.PlaylistViewItem;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.db.PlayOrderHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.db.provider.PlaylistContentProvider;
import jp.co.melvovo.android.localplayer.fragment.localfile.LocalFileLoader;
import jp.co.melvovo.android.localplayer.fragment.localfile.PlaylistParser;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.FileUtil;

/**
 * Loads, with no current item, the playlists of the chosen type (0 the app's own in tb_playlist,
 * 1 MediaStore's, 2 the playlist files in the app's folder); else the tracks of the current item:
 * a playlist's entries in order, a playlist file's entries, or the play order.
 */
public class PlaylistLoader extends AsyncTaskLoader<SearchResult> {
    /**
     * Null, or data that is null, means the top level of playlists.
     */
    private final RecyclerItem currentItem;

    public PlaylistLoader(Fragment fragment, RecyclerItem currentItem) {
        // The context is taken from the fragment's activity here, so the fragment must be attached
        // when the loader is built.
        super(fragment.getActivity());
        this.currentItem = currentItem;
    }

    public static PlaylistParser createParser(Context context) {
        // The same parser as local files, so relative entries resolve against the playlist file's
        // folder.
        return LocalFileLoader.createPlaylistParser(context);
    }

    @Override
    public SearchResult loadInBackground() {
        SearchResult result = new SearchResult();
        Object data = currentItem != null ? currentItem.getData() : null;
        if (data == null) {
            // Read on each load; any value other than 0 or 1 takes the file branch.
            int type = new Setting(getContext()).getPlaylistType();
            if (type == 0) {
                // Newest first by _id; the projection order matters because addPlaylists reads
                // column 0 as the id and column 1 as the title.
                Cursor c = getContext().getContentResolver().query(PlaylistContentProvider.playlistUri,
                        new String[]{"_id", "f_title"}, null, null, "_id DESC");
                addPlaylists(result, c, false);
            } else if (type == 1) {
                Cursor c = getContext().getContentResolver().query(
                        MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME},
                        null, null, MediaStore.Audio.Playlists.NAME);
                // true marks these rows so that opening one reads its members from MediaStore.
                addPlaylists(result, c, true);
            } else {
                File[] files = Environments.getBaseDirectory(getContext()).listFiles();
                // Files are sorted by their natural order, their paths, before the extension
                // filter.
                Arrays.sort(files);
                for (File file : files) {
                    String ext = FileUtil.getExtension(file.getName());
                    // An exact, lower-case comparison, so a file named LIST.M3U is not listed.
                    if (ext.equals("index") || ext.equals("m3u") || ext.equals("m3u8")) {
                        result.items.add(new RecyclerItem(
                                new FileViewItem(file.getName(), file, R.drawable.ic_action_playlist)));
                    }
                }
            }
        } else if (data instanceof PlaylistViewItem) {
            addPlaylistTracks(result, (PlaylistViewItem) data);
        } else if (data instanceof FileViewItem) {
            try {
                // parse returns its whole list or throws, so a file that cannot be read leaves
                // items empty and error unset.
                for (MediaMetaInfo info : createParser(getContext()).parse((FileViewItem) data)) {
                    result.items.add(new RecyclerItem(info));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (data instanceof PlayOrderRecyclerItem) {
            // Ordered by f_index, with _id breaking ties: rows (_id 7, f_index 0) and (_id 3,
            // f_index 0) list 3 before 7.
            Cursor c = getContext().getContentResolver().query(PlayOrderContentProvider.PLAYORDER_URI,
                    new String[]{"_id"}, null, null, "f_index,_id");
            if (c != null) {
                while (c.moveToNext()) {
                    // Each play-order id is turned into its track by PlayOrderHelper.
                    result.items.add(new RecyclerItem(PlayOrderHelper.getTrack(getContext(), c.getLong(0))));
                }
                c.close();
            }
        }
        result.displayItems.addAll(result.items);
        return result;
    }

    /**
     * Both callers project the id first and the name second, which is what the getLong(0) and
     * getString(1) calls below rely on.
     */
    private void addPlaylists(SearchResult result, Cursor c, boolean audioStore) {
        if (c != null) {
            while (c.moveToNext()) {
                PlaylistViewItem item = new PlaylistViewItem(c.getLong(0), c.getString(1), null, null);
                // This flag decides which table addPlaylistTracks reads when the row is opened.
                item.setAudioStore(audioStore);
                result.items.add(new RecyclerItem(item));
            }
            c.close();
        }
    }

    /**
     * MediaStore members in their play order, or tb_playlist_item rows of the playlist by f_index.
     */
    private void addPlaylistTracks(SearchResult result, PlaylistViewItem playlist) {
        Cursor c;
        // MediaStore members of this playlist id, in their play order.
        if (playlist.isAudioStore()) {
            c = getContext().getContentResolver().query(
                    MediaStore.Audio.Playlists.Members.getContentUri("external", playlist.getId()),
                    null, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
        } else {
            // The app's own items for this playlist id, in f_index order.
            c = getContext().getContentResolver().query(PlaylistContentProvider.playlistItemUri, null,
                    "f_playlist_id = ?", new String[]{String.valueOf(playlist.getId())}, "f_index");
        }
        // A null cursor gives no tracks.
        if (c == null) {
            return;
        }
        while (c.moveToNext()) {
            MediaMetaInfo info;
            if (playlist.isAudioStore()) {
                info = new MediaMetaInfo();
                // The projection is null, so every column comes back and each one is looked up by
                // name rather than by position.
                info.setId(c.getLong(c.getColumnIndex(MediaStore.Audio.Playlists.Members._ID)));
                info.setTitle(c.getString(c.getColumnIndex(MediaStore.Audio.Playlists.Members.TITLE)));
                info.setAlbum(c.getString(c.getColumnIndex(MediaStore.Audio.Playlists.Members.ALBUM)));
                info.setArtist(c.getString(c.getColumnIndex(MediaStore.Audio.Playlists.Members.ARTIST)));
                info.setPath(c.getString(c.getColumnIndex(MediaStore.Audio.Playlists.Members.DATA)));
                info.setDuration(c.getLong(c.getColumnIndex(MediaStore.Audio.Playlists.Members.DURATION)));
            } else {
                // The app's own rows are read by MediaMetaInfo's cursor constructor.
                info = new MediaMetaInfo(c);
            }
            result.items.add(new RecyclerItem(info));
        }
        c.close();
    }
}
