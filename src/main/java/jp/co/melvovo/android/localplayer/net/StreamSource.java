package jp.co.melvovo.android.localplayer.net;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * A cloud service that hands over the bytes of its own stream items (StreamCacheClient.SCHEME
 * URIs) to the stream server and the downloader. Register it with StreamCacheClient.addSource.
 */
public interface StreamSource {

    /**
     * Whether the URI names one of this service's items.
     */
    boolean accepts(Uri uri);

    /**
     * Opens the item's bytes from the first one; the caller closes the stream.
     */
    InputStream openStream(Context context, Uri uri) throws IOException;
}
