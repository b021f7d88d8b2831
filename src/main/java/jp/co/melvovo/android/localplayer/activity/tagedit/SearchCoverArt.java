/*
 * Runs off the main thread. doInBackground first gathers the tracks passed to execute and adds the
 * play order entries looked up by id. For each track it resolves the local media file, asks
 * findArt for an image, and hands any hit to store. findArt tries the picture embedded in the tags
 * first, copied into the app's files, and then falls back to image files in the media file's
 * folder. store writes the image path through the content resolver to the play order and, when the
 * track is cached, to the cache index as well.
 */
package jp.co.melvovo.android.localplayer.activity.tagedit;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.PlayOrderHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.media.Cache;
import jp.co.melvovo.android.localplayer.media.MediaFile;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.FileUtil;
import jp.co.melvovo.android.localplayer.util.LogUtil;

/**
 * Finds album art on the device for the given tracks (and the play order entries with the given
 * ids): the picture in the file's tags, else an image file in the file's folder, the one named
 * like the track first. The art is stored as the track's album art in the play order and the
 * cache index. The result is the number of tracks art was found for.
 */
public class SearchCoverArt extends AsyncTask<ITrack, Void, Integer> {
    private static final String TAG = SearchCoverArt.class.getSimpleName();
    private final Context context;
    private final Integer[] ids;

    /**
     * Without ids, only the tracks passed to execute are searched, since the id loop runs zero
     * times.
     */
    public SearchCoverArt(Context context) {
        this(context, new Integer[0]);
    }

    public SearchCoverArt(Context context, Integer[] ids) {
        // The application context is kept so that the background task holds no Activity.
        this.context = context.getApplicationContext();
        this.ids = ids;
    }

    @Override
    protected Integer doInBackground(ITrack... params) {
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size, so add would
        // throw.
        List<ITrack> tracks = new ArrayList<ITrack>(Arrays.asList(params));
        for (Integer id : ids) {
            ITrack track = PlayOrderHelper.getTrack(context, id);
            // An id with no play order entry is skipped.
            if (track != null) {
                tracks.add(track);
            }
        }
        int found = 0;
        for (ITrack track : tracks) {
            File file = Environments.getMediaFile(context, track.getUri());
            File art = file != null ? findArt(file) : null;
            if (art != null) {
                store(track.getUri(), art.getPath());
                found++;
            }
        }
        return found;
    }

    private File findArt(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            byte[] picture = retriever.getEmbeddedPicture();
            if (picture != null) {
                File dir = new File(context.getFilesDir(), "albumart");
                dir.mkdirs();
                // The copy is named after the hash of the media path in hex, so the same path
                // always maps to the same file; for example, a hash of -1 gives ffffffff.jpg.
                File art = new File(dir, Integer.toHexString(file.getPath().hashCode()) + ".jpg");
                FileUtil.copy(new ByteArrayInputStream(picture), art);
                return art;
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "no embedded picture in " + file + ": " + e);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                LogUtil.d(TAG, "release: " + e);
            }
        }
        // A file with no parent, or a folder that listFiles cannot read, yields no art.
        File[] files = file.getParentFile() != null ? file.getParentFile().listFiles() : null;
        if (files == null) {
            return null;
        }
        // Sorting by path makes the fallback deterministic: with a.jpg and b.png beside song.mp3,
        // a.jpg is chosen unless an image named song exists.
        Arrays.sort(files);
        File art = null;
        String name = FileUtil.removeExtension(file.getName());
        for (File f : files) {
            MediaFile.MediaFileType type = MediaFile.getFileType(f.getName());
            if (type != null && MediaFile.isImageFileType(type.fileType) && f.isFile()) {
                // An image with the same name wins at once, even when a fallback has already been
                // picked.
                if (FileUtil.removeExtension(f.getName()).equals(name)) {
                    return f;
                }
                if (art == null) {
                    art = f;
                }
            }
        }
        return art;
    }

    private void store(String uri, String art) {
        ContentValues values = new ContentValues();
        values.put("f_albumart", art);
        context.getContentResolver().update(PlayOrderContentProvider.PLAYORDER_URI, values,
                "f_uri = ?", new String[] {uri});
        // Only a track already in the cache index also gets its cache row and its Cache object
        // updated.
        Cache cache = CacheIndexHelper.getCache(context, uri);
        if (cache != null) {
            context.getContentResolver().update(PlayOrderContentProvider.CACHE_INDEX_URI, values,
                    "f_uri = ?", new String[] {uri});
            cache.setAlbumArt(art);
            CacheIndexHelper.updateCache(context, cache);
        }
    }
}
