// A stand-in for the Live SDK's REST client (com.microsoft.live): answers a folder on this machine in the Live REST JSON.
package com.microsoft.live;

import android.util.Base64;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Paths: "me/skydrive" (the root folder), "ID", "ID/files" (a folder's items in "data"),
 * "ID/content" (a file's bytes); a query ("?filter=...") is not read. An item's id is
 * "folder." or "file." and its path below the root, URL-safe Base64. A folder that holds a
 * photo is an album; files are audio, photo or file by their extension, and audio items carry
 * the ID3 tags and length of MP3 files.
 */
public class LiveConnectClient {
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
    private static final List<String> AUDIO = Arrays.asList("mp3", "m4a", "aac", "ogg", "oga",
            "flac", "wav", "wma", "mid", "amr");
    private static final List<String> PHOTO = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp");

    private final LiveConnectSession session;

    public LiveConnectClient(LiveConnectSession session) {
        this.session = session;
    }

    public LiveOperation get(String path) throws LiveOperationException {
        int query = path.indexOf('?');
        String p = query < 0 ? path : path.substring(0, query);
        try {
            boolean files = p.endsWith("/files");
            File file = toFile(files ? p.substring(0, p.length() - 6) : p);
            if (file == null || !file.exists()) {
                return new LiveOperation(new JSONObject().put("error", new JSONObject()
                        .put("code", "resource_not_found")
                        .put("message", "The resource '" + p + "' doesn't exist.")));
            }
            if (!files) {
                return new LiveOperation(describe(file));
            }
            JSONArray data = new JSONArray();
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    data.put(describe(child));
                }
            }
            return new LiveOperation(new JSONObject().put("data", data));
        } catch (JSONException e) {
            throw new LiveOperationException(e.toString());
        }
    }

    /** The bytes of "ID/content". */
    public LiveDownloadOperation download(String path) throws LiveOperationException {
        File file = path.endsWith("/content") ? toFile(path.substring(0, path.length() - 8)) : null;
        if (file == null || !file.isFile()) {
            throw new LiveOperationException("The resource '" + path + "' has no content.");
        }
        try {
            return new LiveDownloadOperation(new FileInputStream(file));
        } catch (IOException e) {
            throw new LiveOperationException(e.toString());
        }
    }

    /** Copies the bytes of "ID/content" into the file, then tells the listener. */
    public LiveDownloadOperation downloadAsync(String path, File file, LiveDownloadOperationListener listener) {
        // Unlike the Live SDK, whose downloadAsync returns at once and reports to the listener
        // later, this copies the whole file on the calling thread, so the listener has already
        // been told by the time the method returns.
        LiveDownloadOperation operation = null;
        try {
            operation = download(path);
            InputStream in = operation.getStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
            // Progress is reported once, with the full size and no bytes left; the Live SDK
            // reports it repeatedly as the bytes arrive.
            listener.onDownloadProgress((int) file.length(), 0, operation);
            listener.onDownloadCompleted(operation);
        } catch (LiveOperationException e) {
            listener.onDownloadFailed(e, operation);
        } catch (IOException e) {
            listener.onDownloadFailed(new LiveOperationException(e.toString()), operation);
        }
        return operation;
    }

    private File toFile(String id) {
        File root = session.root();
        if ("me/skydrive".equals(id)) {
            return root;
        }
        int dot = id.indexOf('.');
        try {
            File file = new File(root, new String(Base64.decode(id.substring(dot + 1), FLAGS),
                    StandardCharsets.UTF_8));
            String base = root.getCanonicalPath() + File.separator;
            return dot > 0 && file.getCanonicalPath().startsWith(base) ? file : null;
        } catch (IllegalArgumentException | IOException e) {
            return null;
        }
    }

    private String toId(File file) throws IOException {
        File root = session.root();
        String base = root.getCanonicalPath();
        String path = file.getCanonicalPath();
        if (path.equals(base)) {
            return "me/skydrive";
        }
        return (file.isDirectory() ? "folder." : "file.") + Base64.encodeToString(
                path.substring(base.length() + 1).getBytes(StandardCharsets.UTF_8), FLAGS);
    }

    private static String extension(String name) {
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
    }

    private JSONObject describe(File file) throws JSONException {
        JSONObject item = new JSONObject();
        try {
            item.put("id", toId(file)).put("parent_id", toId(file.getParentFile()));
        } catch (IOException e) {
            throw new JSONException(e.toString());
        }
        item.put("name", file.getName()).put("description", "")
                .put("updated_time", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
                        .format(new Date(file.lastModified())));
        if (file.isDirectory()) {
            String type = "folder";
            File[] children = file.listFiles();
            children = children != null ? children : new File[0];
            for (File child : children) {
                if (child.isFile() && PHOTO.contains(extension(child.getName()))) {
                    type = "album";
                }
            }
            return item.put("type", type).put("count", children.length);
        }
        String ext = extension(file.getName());
        item.put("size", file.length());
        if (PHOTO.contains(ext)) {
            return item.put("type", "photo");
        } else if (!AUDIO.contains(ext)) {
            return item.put("type", "file");
        }
        item.put("type", "audio");
        try {
            Mp3File mp3 = new Mp3File(file.getPath());
            ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
            item.put("duration", mp3.getLengthInMilliseconds());
            if (tag != null) {
                item.put("title", tag.getTitle()).put("artist", tag.getArtist()).put("album", tag.getAlbum());
            }
        } catch (Exception e) {
            // Not an MP3 file: no tags.
        }
        return item;
    }
}
