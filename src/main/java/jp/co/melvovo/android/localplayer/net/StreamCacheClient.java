package jp.co.melvovo.android.localplayer.net;

/**
 * The URI forms of media that is not a local file: streamed cloud media and its cache. Only the
 * names the player needs so far; the stream client itself comes with the downloads issue.
 */
public class StreamCacheClient {
    public static final String SCHEME = "stream";
    public static final String STREAM_URL_PREFIX = SCHEME + "://";
    public static final String CACHE_URL_PREFIX = "cache://";
    public static final String SERVER_URL_PREFIX = "server://";
    public static final String PROXY_URL_PREFIX = "proxy://";
    public static final String MEDIA_URL_PREFIX = "media://";

    public static boolean isStreamScheme(String scheme) {
        return SCHEME.equals(scheme);
    }
}
