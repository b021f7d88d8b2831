/*
 * An in-memory stream source that registers itself with StreamCacheClient as it is built. It
 * claims URIs whose host matches its own and serves N bytes for a last path segment of N. Each
 * open bumps a counter, so tests can tell how many fetches reached it. Reads are capped at 1024
 * bytes, so the optional gate and the halfway failure both take effect mid-stream.
 */
package jp.co.melvovo.android.localplayer.net;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The tests' own cloud: items stream://bytes/N hold N bytes (0, 1, 2, ...); a failing source
 * breaks off after half of them, and a gate holds reading back until it is opened.
 */
class BytesSource implements StreamSource {
    final String host;
    /**
     * Counts openStream calls; an atomic is used because downloads open streams off the test
     * thread.
     */
    final AtomicInteger opened = new AtomicInteger();
    boolean failHalfway;
    /**
     * When non-null, every read waits until the latch is counted down.
     */
    CountDownLatch gate;

    BytesSource(String host) {
        this.host = host;
        StreamCacheClient.addSource(this);
    }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            // The (byte) cast wraps, so values run 0 to 255 and then start again at 0. Index 256
            // holds 0, just like index 0.
            b[i] = (byte) i;
        }
        return b;
    }

    @Override
    public boolean accepts(Uri uri) {
        return host.equals(uri.getHost());
    }

    @Override
    public InputStream openStream(Context context, Uri uri) throws IOException {
        opened.incrementAndGet();
        final int size = Integer.parseInt(uri.getLastPathSegment());
        return new FilterInputStream(new ByteArrayInputStream(bytes(size))) {
            // Bytes handed out so far by this stream, used for the halfway check.
            int read;

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (gate != null) {
                    try {
                        gate.await();
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                // With size 5000, three reads bring the count to 1024, 2048 and 3072. The fourth
                // read sees 3072 >= 2500 and throws, so 3072 bytes get out before the failure.
                if (failHalfway && read >= size / 2) {
                    throw new IOException("connection lost");
                }
                // Capping each read at 1024 bytes forces a stream of several kilobytes to take
                // many reads.
                int n = super.read(b, off, Math.min(len, 1024));
                // End of stream returns -1, which Math.max keeps from lowering the count.
                read += Math.max(n, 0);
                return n;
            }
        };
    }
}
