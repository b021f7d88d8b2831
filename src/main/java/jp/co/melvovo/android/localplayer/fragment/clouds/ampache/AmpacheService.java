/*
 * Holds the current Ampache server entry in memory: ensureLoaded reads it from that server's
 * preferences on first use and reload reads it again. The session token lives in a volatile field.
 * authenticate makes a handshake on its own thread, then writes the entry and the signed-in
 * markers to the default preferences. request makes a handshake whenever the session is null,
 * builds the XML API URL and parses the answer through call and AmpacheHandler. reload, save and
 * the storing step of authenticate lock on the instance, while the getters and request do not.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.ampache;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheAlbum;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheArtist;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheObject;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpachePlaylist;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheSong;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheTag;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheVideo;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.net.StreamCacheClient;
import jp.co.melvovo.android.localplayer.net.StreamSource;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The app's Ampache account. Server entries (url, api path, user, password, page limit) are kept
 * per server id in their own preferences; a successful check signs the entry in. Requests go to
 * the server's XML API with the session of a handshake, made again when it has expired. The
 * bytes of its songs (stream://&lt;server id&gt;/&lt;song id&gt;) are handed to the stream server.
 */
public class AmpacheService implements StreamSource {
    /** The server id whose account was signed in. */
    static final String KEY_TOKEN = "key.ampache.auth";
    /**
     * A string set of the server ids written by store; when it is absent, getServerIds falls back
     * to the current id alone.
     */
    static final String KEY_SERVER_IDS = "key.ampache.serverids";
    /**
     * The current server id; when it is absent, "ampache" is used.
     */
    static final String KEY_CURRENT = "key.ampache.current";

    private String serverId;
    private String serverUrl;
    private String apiPath;
    private String userId;
    private String password;
    private int limit;
    /**
     * volatile because authenticate writes it on its own thread while request and logout read and
     * clear it from others. A null value means the next request makes a handshake first.
     */
    private volatile String session;

    public interface AmpacheCallback {
        void onSuccess();

        void onFailure(Throwable throwable);
    }

    /**
     * Reads one answer of the XML API: the objects under root, a handshake's auth token or the
     * error's code and text.
     */
    public static class AmpacheHandler extends DefaultHandler {
        /**
         * Filled in document order, one object for each depth-2 element whose name create knows.
         */
        public List<AmpacheObject> objects = new ArrayList<AmpacheObject>();
        String auth;
        String errorCode;
        String errorMessage;
        private AmpacheObject current;
        /**
         * The id attribute of the latest element below depth 2, so a song's artist and album
         * children pass their ids to set.
         */
        private String childId;
        private final StringBuilder text = new StringBuilder();
        /**
         * Depth 1 is the root, 2 an object, auth or error element, and 3 a field of the object.
         */
        private int depth;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            depth++;
            // The buffer restarts at each start tag, so endElement reads the text since the most
            // recently opened element.
            text.setLength(0);
            if (depth == 2) {
                current = create(qName);
                if (current != null) {
                    current.id = attributes.getValue("id");
                    objects.add(current);
                } else if (qName.equals("error")) {
                    errorCode = attributes.getValue("code");
                }
            } else {
                childId = attributes.getValue("id");
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            // Fields of a depth-2 element that create does not know are dropped, because current
            // is then null; elements deeper than depth 3 are ignored.
            String value = text.toString().trim();
            if (depth == 2 && qName.equals("auth")) {
                auth = value;
            } else if (depth == 2 && qName.equals("error")) {
                errorMessage = value;
            } else if (depth == 3 && current != null) {
                set(current, qName, value, childId);
            }
            depth--;
        }

        /**
         * Returns null for any other name, such as auth and error.
         */
        private static AmpacheObject create(String name) {
            if (name.equals("song")) return new AmpacheSong();
            if (name.equals("album")) return new AmpacheAlbum();
            if (name.equals("artist")) return new AmpacheArtist();
            if (name.equals("playlist")) return new AmpachePlaylist();
            if (name.equals("tag")) return new AmpacheTag();
            if (name.equals("video")) return new AmpacheVideo();
            return null;
        }

        /**
         * Copies one field into the object by element name, and ignores names it does not know.
         * Song time arrives in seconds and is kept in milliseconds, so 245 becomes 245000. Numbers
         * are parsed by MiscUtils, and the counts of playlists and tags stay strings.
         */
        private static void set(AmpacheObject o, String name, String value, String id) {
            if (o instanceof AmpacheSong) {
                AmpacheSong song = (AmpacheSong) o;
                if (name.equals("title")) song.title = value;
                else if (name.equals("artist")) { song.artist = value; song.artistId = id; }
                else if (name.equals("album")) { song.album = value; song.albumId = id; }
                else if (name.equals("track")) song.track = MiscUtils.toInt(value);
                else if (name.equals("time")) song.time = MiscUtils.toLong(value) * 1000;
                else if (name.equals("url")) song.url = value;
                else if (name.equals("size")) song.size = MiscUtils.toLong(value);
                else if (name.equals("mime")) song.mime = value;
                else if (name.equals("art")) song.art = value;
            } else if (o instanceof AmpacheAlbum) {
                AmpacheAlbum album = (AmpacheAlbum) o;
                if (name.equals("name")) album.name = value;
                else if (name.equals("artist")) album.artist = value;
                else if (name.equals("year")) album.year = value;
                else if (name.equals("art")) album.art = value;
            } else if (o instanceof AmpacheArtist) {
                AmpacheArtist artist = (AmpacheArtist) o;
                if (name.equals("name")) artist.name = value;
                else if (name.equals("albums")) artist.albums = MiscUtils.toInt(value);
                else if (name.equals("songs")) artist.songs = MiscUtils.toInt(value);
            } else if (o instanceof AmpachePlaylist) {
                if (name.equals("name")) ((AmpachePlaylist) o).name = value;
                else if (name.equals("items")) ((AmpachePlaylist) o).count = value;
            } else if (o instanceof AmpacheTag) {
                if (name.equals("name")) ((AmpacheTag) o).name = value;
                else if (name.equals("songs")) ((AmpacheTag) o).count = value;
            } else if (o instanceof AmpacheVideo) {
                AmpacheVideo video = (AmpacheVideo) o;
                if (name.equals("title")) video.title = value;
                else if (name.equals("mime")) video.mimeType = value;
                else if (name.equals("size")) video.size = MiscUtils.toLong(value);
                else if (name.equals("url")) video.url = value;
            }
        }
    }

    public boolean isConnected(Context context) {
        // Signed in here means KEY_TOKEN holds some server id; unlike checkConfig, it does not
        // check that this is the current one.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_TOKEN, null) != null;
    }

    private SharedPreferences defaults() {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
    }

    public SharedPreferences getPreferences(String serverId) {
        // Each server id has its own preferences file, named ampache.<id>.
        return MyApplication.getInstance().getSharedPreferences("ampache." + serverId, Context.MODE_PRIVATE);
    }

    public String readString(SharedPreferences prefs, String key, String def) {
        return prefs.getString(key, def);
    }

    public int readInt(SharedPreferences prefs, String key, int def) {
        return prefs.getInt(key, def);
    }

    public String getCurrentServerId() {
        // "ampache" is the id used when no entry was ever made current.
        return defaults().getString(KEY_CURRENT, "ampache");
    }

    public List<String> getServerIds() {
        // Returns a sorted copy; when nothing is saved, it is the current id alone.
        List<String> ids = new ArrayList<String>(defaults().getStringSet(KEY_SERVER_IDS,
                Collections.singleton(getCurrentServerId())));
        Collections.sort(ids);
        return ids;
    }

    public List<String> getServerUrls(String serverId) {
        List<String> urls = new ArrayList<String>();
        String url = readString(getPreferences(serverId), "key.serverurl", "");
        // An empty url gives an empty list, not a list holding one empty string.
        if (url.length() > 0) {
            urls.add(url);
        }
        return urls;
    }

    /**
     * Reads the current server entry; the session is dropped when the entry changed.
     */
    public synchronized void reload() {
        String id = getCurrentServerId();
        SharedPreferences prefs = getPreferences(id);
        // A session belongs to one server, so switching entries forgets it; reloading the same id
        // keeps it even if the fields changed.
        if (!id.equals(serverId)) {
            session = null;
        }
        serverId = id;
        serverUrl = readString(prefs, "key.serverurl", "");
        // Missing keys fall back to this API path and a page limit of 100.
        apiPath = readString(prefs, "key.apipath", "/server/xml.server.php");
        userId = readString(prefs, "key.userid", "");
        password = readString(prefs, "key.password", "");
        limit = readInt(prefs, "key.limit", 100);
    }

    private void ensureLoaded() {
        // Only the first call reads the preferences, so an entry changed later is seen only after
        // an explicit reload.
        if (serverId == null) {
            reload();
        }
    }

    public String getServerUrl() {
        ensureLoaded();
        return serverUrl;
    }

    public String getApiPath() {
        ensureLoaded();
        return apiPath;
    }

    public String getUserId() {
        ensureLoaded();
        return userId;
    }

    public String getPassword() {
        ensureLoaded();
        return password;
    }

    public int getLimit() {
        ensureLoaded();
        return limit;
    }

    /**
     * The server id: the first part of the stream URIs and f_dbid of the stored rows.
     */
    public String getDatabaseId() {
        ensureLoaded();
        return serverId;
    }

    /**
     * 0 when the current entry is complete and signed in, else the message to show.
     */
    public int checkConfig() {
        ensureLoaded();
        // Every field must be non-empty and KEY_TOKEN must name this same server, so an entry that
        // was made current but never checked stays unconfirmed.
        if (TextUtils.isEmpty(serverUrl) || TextUtils.isEmpty(userId) || TextUtils.isEmpty(password)
                || !serverId.equals(defaults().getString(KEY_TOKEN, null))) {
            return R.string.ampache_label_unconfirmed;
        }
        return 0;
    }

    /**
     * Stores the signed-in account under the given server id (made current) with its page limit.
     */
    public synchronized void save(String serverId, int limit) {
        ensureLoaded();
        if (!TextUtils.isEmpty(serverId)) {
            // An empty id keeps the current server id, so the account is saved over the current
            // entry.
            this.serverId = serverId;
        }
        // A limit of 0 or below is replaced by 100.
        this.limit = limit > 0 ? limit : 100;
        store();
    }

    private void store() {
        // commit writes synchronously, so the server's own entry is written before the id list and
        // the markers point to it.
        getPreferences(serverId).edit().putString("key.serverurl", serverUrl)
                .putString("key.apipath", apiPath).putString("key.userid", userId)
                .putString("key.password", password).putInt("key.limit", limit).commit();
        Set<String> ids = new HashSet<String>(getServerIds());
        ids.add(serverId);
        // The saved id becomes current and signed in at once, and the set is built from
        // getServerIds, so ids saved earlier stay listed.
        defaults().edit().putStringSet(KEY_SERVER_IDS, ids).putString(KEY_CURRENT, serverId)
                .putString(KEY_TOKEN, serverId).commit();
    }

    /**
     * Forgets the session; the next request makes a new handshake.
     */
    public void logout(Context context) {
        // Only the in-memory session is dropped; the saved entry and KEY_TOKEN stay, so
        // isConnected still reports the account as signed in.
        session = null;
    }

    /**
     * Makes a handshake with the given account on a worker thread. On success the account is
     * stored under the current server id and signed in. The callback runs on the main thread.
     */
    public void authenticate(final String url, final String api, final String user,
            final String pass, final AmpacheCallback callback) {
        // Made here so that both callbacks are posted to the main thread, whatever thread called
        // authenticate.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The handshake runs before anything is stored, so a failed check leaves the
                    // saved entry and the session unchanged.
                    String token = handshake(url, api, user, pass);
                    // The lock keeps reload and save from running during this write. The account
                    // goes under the current id that ensureLoaded read, and store then marks that
                    // id as signed in.
                    synchronized (AmpacheService.this) {
                        ensureLoaded();
                        serverUrl = url;
                        apiPath = api;
                        userId = user;
                        password = pass;
                        session = token;
                        store();
                    }
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess();
                        }
                    });
                } catch (final Exception e) {
                    // Any exception, whether from the handshake or from storing, reaches onFailure
                    // on the main thread.
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                }
            }
        }).start();
    }

    static String sha256(String s) throws IOException {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
            // %064x adds the leading zeros that BigInteger drops, so a digest starting with a zero
            // byte still gives 64 hex digits.
            return String.format("%064x", new BigInteger(1, d));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String endpoint(String url, String api) {
        // Trailing slashes are cut from the url before the API path is added, so a url that ends
        // in / does not produce a double slash.
        return url.replaceAll("/+$", "") + api;
    }

    /**
     * The handshake: auth is sha256(timestamp + sha256(password)). Returns the session token.
     */
    static String handshake(String url, String api, String user, String pass) throws IOException {
        // The timestamp is in seconds; it goes into the hashed auth value and is also sent as its
        // own parameter.
        long timestamp = System.currentTimeMillis() / 1000;
        AmpacheHandler h = call(endpoint(url, api) + "?action=handshake&auth="
                + sha256(timestamp + sha256(pass)) + "&timestamp=" + timestamp
                + "&version=350001&user=" + URLEncoder.encode(user, "UTF-8"));
        // A missing auth token counts as a failure even without an error element; the exception's
        // message may then be null.
        if (h.errorCode != null || h.auth == null) {
            throw new IOException(h.errorMessage);
        }
        return h.auth;
    }

    private static AmpacheHandler call(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // The connection times out after 15 s and the read after 30 s; either one surfaces as an
        // IOException.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        try {
            AmpacheHandler h = new AmpacheHandler();
            // Each call parses the whole body into a new handler.
            SAXParserFactory.newInstance().newSAXParser().parse(conn.getInputStream(), h);
            return h;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // Parser setup errors and SAX errors are wrapped as IOException, so callers handle one
            // exception type; IOExceptions pass through unchanged.
            throw new IOException(e);
        } finally {
            // The connection is closed on every path, after the parse has read the stream.
            conn.disconnect();
        }
    }

    public AmpacheHandler request(String action, String filter, int offset, int limit) throws IOException {
        // Shortcut that sends the value under the filter parameter.
        return request(action, "filter", filter, offset, limit);
    }

    /**
     * One page of an action, the value given under the parameter name (filter, or add for a
     * date). An expired session is renewed once.
     */
    public AmpacheHandler request(String action, String param, String value, int offset, int limit)
            throws IOException {
        ensureLoaded();
        // There are at most two rounds. A 401 in the first round clears the session, and the
        // second round makes a new handshake. Any other error, or any error in the second round,
        // is thrown with the server's message.
        for (int attempt = 0; ; attempt++) {
            if (session == null) {
                // A null session is replaced by a handshake with the stored account. It is null on
                // first use, after a reload to another server, after logout and after a 401.
                session = handshake(serverUrl, apiPath, userId, password);
            }
            // A null value leaves the parameter out. Other values are URL-encoded, so a query
            // holding spaces or & is sent as one value.
            String url = endpoint(serverUrl, apiPath) + "?action=" + action + "&auth=" + session
                    + "&offset=" + offset + "&limit=" + limit
                    + (value == null ? "" : "&" + param + "=" + URLEncoder.encode(value, "UTF-8"));
            AmpacheHandler h = call(url);
            if (h.errorCode == null) {
                return h;
            }
            if (attempt > 0 || !h.errorCode.equals("401")) {
                throw new IOException(h.errorMessage);
            }
            session = null;
        }
    }

    @Override
    public boolean accepts(Uri uri) {
        return StreamCacheClient.SCHEME.equals(uri.getScheme())
                && getDatabaseId().equals(uri.getAuthority()) && uri.getPathSegments().size() == 1;
    }

    @Override
    public InputStream openStream(Context context, Uri uri) throws IOException {
        // The song id from the URI is sent as the filter of the song action, asking for one
        // result; the url of the first object is then opened.
        AmpacheHandler h = request("song", uri.getLastPathSegment(), 0, 1);
        if (h.objects.isEmpty()) {
            throw new FileNotFoundException(uri.toString());
        }
        // The stream comes straight from the song's url with default connection settings and is
        // left open for the caller.
        HttpURLConnection conn = (HttpURLConnection) new URL(((AmpacheSong) h.objects.get(0)).url)
                .openConnection();
        return conn.getInputStream();
    }
}
