package jp.co.melvovo.android.localplayer.net;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.PlayOrderHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.LogUtil;

/**
 * Stream URIs (SCHEME://&lt;item id&gt;) of cloud items: finds the service that owns one and
 * reads its bytes into the URI's cache file (Environments.getCacheFile).
 */
public class StreamCacheClient {
    private static final String TAG = StreamCacheClient.class.getSimpleName();

    public static final String SCHEME = "stream";
    public static final String STREAM_URL_PREFIX = SCHEME + "://";
    /** URLs of the local stream server. */
    public static final String SERVER_URL_PREFIX = "http://" + StreamMediaServer.HOST + ":";
    /** Other names of the two forms above. */
    public static final String MEDIA_URL_PREFIX = STREAM_URL_PREFIX;
    public static final String CACHE_URL_PREFIX = SERVER_URL_PREFIX;
    public static final String PROXY_URL_PREFIX = SERVER_URL_PREFIX;

    private static final List<StreamSource> sources = new CopyOnWriteArrayList<StreamSource>();

    /**
     * The latest source is asked first (a new application instance brings new service objects).
     */
    public static void addSource(StreamSource source) {
        sources.add(0, source);
    }

    /**
     * Schemes whose bytes are fetched and kept in a cache file.
     */
    public static boolean isStreamScheme(String scheme) {
        return SCHEME.equals(scheme) || "http".equals(scheme) || "https".equals(scheme);
    }

    /**
     * The item id of a stream URI: the part after "://"; null for another form.
     */
    public static String convPath2MediaId(String url) {
        int sep = url == null ? -1 : url.indexOf("://");
        return sep < 0 ? null : url.substring(sep + 3);
    }

    /**
     * Opens the item's bytes through the service that owns it. They are written to a part file
     * beside the cache file as they are read; the part file becomes the cache file, and is
     * entered in the cache index, when the last byte is read, and is deleted when the stream is
     * closed before that. The track (or else the play order entry) gives a new index row.
     */
    public static InputStream openCachingStream(Context context, String uri, ITrack track)
            throws IOException {
        Uri parsed = Uri.parse(uri);
        for (StreamSource source : sources) {
            if (source.accepts(parsed)) {
                File cacheFile = Environments.getCacheFile(context, uri);
                File part = File.createTempFile(cacheFile.getName(), ".part",
                        cacheFile.getParentFile());
                InputStream in;
                try {
                    in = source.openStream(context, parsed);
                } catch (IOException e) {
                    part.delete();
                    throw e;
                }
                return new CachingInputStream(context, uri, track, in, part, cacheFile);
            }
        }
        throw new FileNotFoundException("no source for " + uri);
    }

    private static class CachingInputStream extends FilterInputStream {
        private final Context context;
        private final String uri;
        private final ITrack track;
        private final File part;
        private final File cacheFile;
        private final OutputStream out;
        private boolean complete;

        CachingInputStream(Context context, String uri, ITrack track, InputStream in, File part,
                File cacheFile) throws IOException {
            super(in);
            this.context = context;
            this.uri = uri;
            this.track = track;
            this.part = part;
            this.cacheFile = cacheFile;
            this.out = new FileOutputStream(part);
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0) {
                out.write(b, off, n);
            } else if (n < 0 && !complete) {
                out.close();
                complete = part.renameTo(cacheFile);
                if (complete) {
                    indexCacheFile(context, uri, track, cacheFile);
                }
            }
            return n;
        }

        @Override
        public void close() throws IOException {
            try {
                super.close();
            } finally {
                out.close();
                if (!complete) {
                    part.delete();
                }
            }
        }
    }

    /**
     * Points the URI's cache index row at its cache file, making the row when there is none.
     */
    private static void indexCacheFile(Context context, String uri, ITrack track, File file) {
        ContentValues values = new ContentValues();
        values.put("f_filepath", file.getAbsolutePath());
        values.put("f_filesize", file.length());
        String[] args = new String[] {uri};
        if (context.getContentResolver().update(PlayOrderContentProvider.CACHE_INDEX_URI, values,
                "f_uri = ?", args) == 0) {
            if (track == null) {
                track = PlayOrderHelper.getTrack(context, uri);
            }
            if (track != null) {
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                CacheIndexHelper.addInsertOperation(context, track, ops);
                try {
                    context.getContentResolver().applyBatch(
                            PlayOrderContentProvider.CACHE_INDEX_URI.getAuthority(), ops);
                    context.getContentResolver().update(PlayOrderContentProvider.CACHE_INDEX_URI,
                            values, "f_uri = ?", args);
                } catch (Exception e) {
                    LogUtil.error(TAG, "cache index", e);
                }
            }
        }
    }
}
