/*
 * Runs one NanoHTTPD server on the loopback address, held in a static field and started on demand
 * by getUrl. getUrl builds a URL whose path is the percent-encoded stream URI, and serve turns
 * that path back into the URI and answers from the cache file, or from a caching stream while no
 * cache file exists. clearCache empties the cache folder that both paths use.
 */
package jp.co.melvovo.android.localplayer.net;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import fi.iki.elonen.NanoHTTPD;

import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.LogUtil;

/**
 * The local HTTP server MediaPlayer reads stream URIs from: it serves a URI's cache file when it
 * is there (with byte ranges, for seeking), and else the bytes its service hands over while they
 * are written to the cache file.
 */
public class StreamMediaServer extends NanoHTTPD {
    private static final String TAG = StreamMediaServer.class.getSimpleName();

    public static final String HOST = "127.0.0.1";
    private static final String MIME = "application/octet-stream";

    private static StreamMediaServer server;

    private final Context context;

    private StreamMediaServer(Context context) {
        // Port 0 lets the system choose a free port, which getListeningPort then reports.
        super(HOST, 0);
        this.context = context;
    }

    /**
     * The URL that serves the stream URI, starting the server when it is not running.
     */
    public static synchronized String getUrl(Context context, String uri) throws IOException {
        // A server that has stopped is replaced by a new one, which may listen on another port.
        if (server == null || !server.isAlive()) {
            server = new StreamMediaServer(context.getApplicationContext());
            // The true argument makes the server's threads daemon threads.
            server.start(SOCKET_READ_TIMEOUT, true);
        }
        return StreamCacheClient.SERVER_URL_PREFIX + server.getListeningPort() + "/"
                + Uri.encode(uri);
    }

    public static synchronized void stop(Context context) {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Deletes every cache file, partial ones included.
     */
    public static void clearCache(Context context) {
        // Every stream URI's cache file lies in the same folder.
        File[] files = Environments.getCacheFile(context, StreamCacheClient.STREAM_URL_PREFIX)
                .getParentFile().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        // Drops the leading slash. NanoHTTPD hands over the path already percent-decoded, so what
        // is left is the stream URI.
        String uri = session.getUri().substring(1);
        try {
            File file = Environments.getCacheFile(context, uri);
            if (!file.exists()) {
                // Not cached yet: the bytes are sent chunked, with no length and no byte ranges,
                // while they are written to the cache file.
                return newChunkedResponse(Response.Status.OK, MIME,
                        StreamCacheClient.openCachingStream(context, uri, null));
            }
            long length = file.length();
            long start = 0;
            long end = length - 1;
            String range = session.getHeaders().get("range");
            if (range != null && range.startsWith("bytes=")) {
                // On a 1000-byte file, "bytes=100-199" serves 100 to 199, "bytes=900-" serves 900
                // to 999, and an end past the file is cut down to 999.
                String[] bounds = range.substring(6).split("-", -1);
                start = Long.parseLong(bounds[0].trim());
                if (bounds.length > 1 && bounds[1].trim().length() > 0) {
                    end = Math.min(end, Long.parseLong(bounds[1].trim()));
                }
                // A start past the end, such as "bytes=2000-" on 1000 bytes, gets status 416 with
                // the total length.
                if (start > end) {
                    Response r = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE,
                            MIME, "");
                    r.addHeader("Content-Range", "bytes */" + length);
                    return r;
                }
            }
            InputStream in = new FileInputStream(file);
            in.skip(start);
            // 200 without a Range header and 206 with one; the end is inclusive, so the length is
            // end - start + 1.
            Response r = newFixedLengthResponse(range == null ? Response.Status.OK
                    : Response.Status.PARTIAL_CONTENT, MIME, in, end - start + 1);
            r.addHeader("Accept-Ranges", "bytes");
            if (range != null) {
                r.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
            }
            return r;
        } catch (IOException e) {
            LogUtil.error(TAG, uri, e);
            // A failure to open the file or the stream is answered with 404.
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME, "");
        }
    }
}
