// Stand-in for an Ampache server: serves a folder of audio and video files through Ampache's XML API on 127.0.0.1.
package ampache;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Songs carry the tags read from their files (ID3 for MP3, else the file name); albums, artists
 * and tags (genres) are grouped from them, playlists are the folder's .m3u files and videos its
 * video files. One id space covers all items. Sign-in is the handshake with one user and password.
 */
public class AmpacheServer extends NanoHTTPD {
    public static final String API_PATH = "/server/xml.server.php";
    private static final Map<String, String> MIME = new LinkedHashMap<String, String>();

    static {
        MIME.put("mp3", "audio/mpeg");
        MIME.put("m4a", "audio/mp4");
        MIME.put("ogg", "audio/ogg");
        MIME.put("flac", "audio/flac");
        MIME.put("wav", "audio/x-wav");
        MIME.put("mp4", "video/mp4");
        MIME.put("m4v", "video/mp4");
        MIME.put("mov", "video/quicktime");
        MIME.put("webm", "video/webm");
        MIME.put("3gp", "video/3gpp");
    }

    /** A song, album, artist, tag, playlist or video. */
    static class Item {
        int id;
        String kind;
        String name;
        File file;
        String mime;
        Item artist;
        Item album;
        int track;
        long seconds;
        String year = "";
        long added;
        byte[] art;
        String artMime;
        final List<Item> songs = new ArrayList<Item>();
    }

    private final String user;
    private final String password;
    private final List<Item> items = new ArrayList<Item>();
    private final Map<String, Item> groups = new LinkedHashMap<String, Item>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    public AmpacheServer(File folder, int port, String user, String password) throws IOException {
        super("127.0.0.1", port);
        this.user = user;
        this.password = password;
        List<File> playlists = new ArrayList<File>();
        scan(folder, playlists);
        for (File m3u : playlists) {
            addPlaylist(m3u);
        }
    }

    private void scan(File dir, List<File> playlists) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            String name = f.getName();
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
            if (f.isDirectory()) {
                scan(f, playlists);
            } else if (ext.equals("m3u")) {
                playlists.add(f);
            } else if (MIME.containsKey(ext)) {
                Item item = add(MIME.get(ext).startsWith("video") ? "video" : "song",
                        name.substring(0, name.lastIndexOf('.')));
                item.file = f;
                item.mime = MIME.get(ext);
                item.added = f.lastModified();
                if (item.kind.equals("song")) {
                    readTags(item);
                }
            }
        }
    }

    private Item add(String kind, String name) {
        Item item = new Item();
        item.id = items.size() + 1;
        item.kind = kind;
        item.name = name;
        items.add(item);
        return item;
    }

    private Item group(String kind, String name, String artist) {
        String key = kind + "\u0000" + name + "\u0000" + artist;
        Item item = groups.get(key);
        if (item == null) {
            item = add(kind, name);
            groups.put(key, item);
        }
        return item;
    }

    private void readTags(Item song) {
        String artist = "Unknown";
        String album = "Unknown";
        String genre = null;
        try {
            Mp3File mp3 = new Mp3File(song.file.getPath());
            song.seconds = mp3.getLengthInSeconds();
            ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
            if (tag != null) {
                song.name = or(tag.getTitle(), song.name);
                artist = or(tag.getArtist(), artist);
                album = or(tag.getAlbum(), album);
                song.year = or(tag.getYear(), "");
                song.track = parseInt(tag.getTrack());
                genre = tag.getGenreDescription();
            }
            if (mp3.hasId3v2Tag()) {
                song.art = mp3.getId3v2Tag().getAlbumImage();
                song.artMime = mp3.getId3v2Tag().getAlbumImageMimeType();
            }
        } catch (Exception e) {
            // not an MP3 file: the file name stays the title
        }
        song.artist = group("artist", artist, "");
        song.album = group("album", album, artist);
        song.album.artist = song.artist;
        song.album.year = song.year;
        song.album.added = Math.max(song.album.added, song.added);
        if (song.album.art == null) {
            song.album.art = song.art;
            song.album.artMime = song.artMime;
        }
        song.artist.songs.add(song);
        song.album.songs.add(song);
        if (genre != null && genre.length() > 0) {
            group("tag", genre, "").songs.add(song);
        }
    }

    private void addPlaylist(File m3u) throws IOException {
        Item playlist = add("playlist", m3u.getName().replaceAll("\\.m3u$", ""));
        BufferedReader reader = new BufferedReader(new FileReader(m3u));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                File f = new File(m3u.getParentFile(), line.trim()).getCanonicalFile();
                for (Item item : items) {
                    if (item.kind.equals("song") && item.file.getCanonicalFile().equals(f)) {
                        playlist.songs.add(item);
                    }
                }
            }
        } finally {
            reader.close();
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> p = session.getParms();
        String auth = p.get("auth");
        String path = session.getUri();
        if (path.equals("/play") || path.equals("/art")) {
            Item item = find(p.get("id"));
            if (!sessions.contains(String.valueOf(auth)) || item == null) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
            }
            if (path.equals("/art")) {
                if (item.art == null) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no art");
                }
                return newFixedLengthResponse(Response.Status.OK, item.artMime,
                        new ByteArrayInputStream(item.art), item.art.length);
            }
            try {
                return newFixedLengthResponse(Response.Status.OK, item.mime,
                        new FileInputStream(item.file), item.file.length());
            } catch (IOException e) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
            }
        }
        if (!path.equals(API_PATH)) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
        }
        String action = String.valueOf(p.get("action"));
        String base = "http://127.0.0.1:" + getListeningPort();
        if (action.equals("handshake")) {
            if (!user.equals(p.get("user"))
                    || !sha256(p.get("timestamp") + sha256(password)).equals(auth)) {
                return error(401, "Error Invalid Handshake - Invalid Username/Password");
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            sessions.add(token);
            return xml("<auth>" + token + "</auth><api>350001</api>"
                    + "<songs>" + count("song") + "</songs><albums>" + count("album") + "</albums>"
                    + "<artists>" + count("artist") + "</artists><playlists>" + count("playlist")
                    + "</playlists><videos>" + count("video") + "</videos>");
        }
        if (!sessions.contains(String.valueOf(auth))) {
            return error(401, "Session Expired");
        }
        String filter = p.get("filter");
        List<Item> found = new ArrayList<Item>();
        if (action.endsWith("_songs") && !action.equals("search_songs") || action.equals("song")) {
            Item item = find(filter);
            if (item != null) {
                found.addAll(action.equals("song") ? Arrays.asList(item) : item.songs);
            }
        } else {
            String kind = action.equals("search_songs") ? "song" : action.replaceAll("s$", "");
            if (!Arrays.asList("song", "album", "artist", "tag", "playlist", "video").contains(kind)) {
                return error(405, "Invalid Request");
            }
            long since = p.get("add") == null ? 0 : parseDate(p.get("add"));
            for (Item item : items) {
                if (item.kind.equals(kind) && item.added >= since
                        && (filter == null || matches(item, filter, action.equals("search_songs")))) {
                    found.add(item);
                }
            }
        }
        int offset = p.get("offset") == null ? 0 : parseInt(p.get("offset"));
        int limit = p.get("limit") == null ? 5000 : parseInt(p.get("limit"));
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < found.size() && i < offset + limit; i++) {
            write(sb, found.get(i), base, auth);
        }
        return xml(sb.toString());
    }

    private boolean matches(Item item, String filter, boolean anyField) {
        String f = filter.toLowerCase(Locale.ROOT);
        boolean match = item.name.toLowerCase(Locale.ROOT).contains(f);
        if (anyField) {
            match |= item.artist.name.toLowerCase(Locale.ROOT).contains(f)
                    || item.album.name.toLowerCase(Locale.ROOT).contains(f);
        }
        return match;
    }

    private void write(StringBuilder sb, Item item, String base, String auth) {
        String k = item.kind;
        String url = base + "/play?id=" + item.id + "&auth=" + auth;
        sb.append('<').append(k).append(" id=\"").append(item.id).append("\">");
        sb.append(k.equals("song") || k.equals("video") ? "<title>" : "<name>").append(esc(item.name))
                .append(k.equals("song") || k.equals("video") ? "</title>" : "</name>");
        if (k.equals("song")) {
            sb.append("<artist id=\"").append(item.artist.id).append("\">").append(esc(item.artist.name))
                    .append("</artist><album id=\"").append(item.album.id).append("\">")
                    .append(esc(item.album.name)).append("</album><track>").append(item.track)
                    .append("</track><time>").append(item.seconds).append("</time><url>")
                    .append(esc(url)).append("</url><size>").append(item.file.length())
                    .append("</size><mime>").append(item.mime).append("</mime>");
            art(sb, item.album, base, auth);
        } else if (k.equals("album")) {
            sb.append("<artist id=\"").append(item.artist.id).append("\">").append(esc(item.artist.name))
                    .append("</artist><year>").append(esc(item.year)).append("</year><tracks>")
                    .append(item.songs.size()).append("</tracks>");
            art(sb, item, base, auth);
        } else if (k.equals("artist")) {
            int albums = 0;
            for (Item album : groups.values()) {
                albums += album.artist == item ? 1 : 0;
            }
            sb.append("<albums>").append(albums).append("</albums><songs>").append(item.songs.size())
                    .append("</songs>");
        } else if (k.equals("playlist")) {
            sb.append("<items>").append(item.songs.size()).append("</items>");
        } else if (k.equals("tag")) {
            sb.append("<songs>").append(item.songs.size()).append("</songs>");
        } else if (k.equals("video")) {
            sb.append("<mime>").append(item.mime).append("</mime><size>").append(item.file.length())
                    .append("</size><url>").append(esc(url)).append("</url>");
        }
        sb.append("</").append(k).append('>');
    }

    private void art(StringBuilder sb, Item album, String base, String auth) {
        if (album.art != null) {
            sb.append("<art>").append(esc(base + "/art?id=" + album.id + "&auth=" + auth)).append("</art>");
        }
    }

    private Response xml(String body) {
        return newFixedLengthResponse(Response.Status.OK, "text/xml",
                "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<root>" + body + "</root>");
    }

    private Response error(int code, String message) {
        return xml("<error code=\"" + code + "\">" + esc(message) + "</error>");
    }

    private Item find(String id) {
        int i = parseInt(id);
        return i > 0 && i <= items.size() ? items.get(i - 1) : null;
    }

    private int count(String kind) {
        int n = 0;
        for (Item item : items) {
            n += item.kind.equals(kind) ? 1 : 0;
        }
        return n;
    }

    private static long parseDate(String iso) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(iso).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.replaceAll("/.*", "").trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static String or(String value, String def) {
        return value == null || value.trim().length() == 0 ? def : value.trim();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String sha256(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
            return String.format("%064x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Arguments: folder [port [user [password]]]; defaults 8090, admin, admin.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8090;
        AmpacheServer server = new AmpacheServer(new File(args[0]), port,
                args.length > 2 ? args[2] : "admin", args.length > 3 ? args[3] : "admin");
        server.start(SOCKET_READ_TIMEOUT, false);
        System.out.println("Ampache stand-in: server URL http://127.0.0.1:" + server.getListeningPort()
                + ", API path " + API_PATH + ", " + server.count("song") + " songs");
        Thread.currentThread().join();
    }
}
