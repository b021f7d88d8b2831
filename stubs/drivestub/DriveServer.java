// A stand-in for Google's Drive v2 server: serves a folder on this machine as a drive (file list by parent, file metadata, file bytes).
package drivestub;

import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;

/**
 * Answers GET drive/v2/files?q='ID' in parents, GET drive/v2/files/ID and GET
 * drive/v2/files/ID?alt=media. The root folder's id is "root"; another item's id is its path
 * below the root, URL-safe Base64. Run: DriveServer FOLDER [PORT] (port 8090 when left out).
 */
public class DriveServer extends NanoHTTPD {
    static final String FOLDER_MIME = "application/vnd.google-apps.folder";
    private static final String PREFIX = "/drive/v2/files";
    private static final Pattern PARENT = Pattern.compile("'([^']*)' in parents");

    private final java.io.File root;

    public DriveServer(java.io.File root, String host, int port) {
        super(host, port);
        this.root = root;
    }

    public static void main(String[] args) throws Exception {
        DriveServer server = new DriveServer(new java.io.File(args[0]), "127.0.0.1",
                args.length > 1 ? Integer.parseInt(args[1]) : 8090);
        server.start(SOCKET_READ_TIMEOUT, false);
        System.out.println("Drive server on " + server.getRootUrl() + " serving " + args[0]);
        Thread.currentThread().join();
    }

    /** The client's root URL for this server. */
    public String getRootUrl() {
        return "http://" + getHostname() + ":" + getListeningPort() + "/";
    }

    @Override
    public Response serve(IHTTPSession session) {
        String path = session.getUri();
        try {
            if (path.equals(PREFIX)) {
                String q = session.getParms().get("q");
                Matcher m = PARENT.matcher(q == null ? "" : q);
                // Only the first "'ID' in parents" term of q is used, and any other terms, such as
                // trashed = false, are ignored; Drive applies the whole query, and with no q it
                // lists every file rather than failing.
                if (!m.find()) {
                    return error(Response.Status.BAD_REQUEST, "Invalid query: " + q);
                }
                java.io.File folder = toFile(m.group(1));
                if (folder == null || !folder.isDirectory()) {
                    return error(Response.Status.NOT_FOUND, "File not found: " + m.group(1));
                }
                List<File> items = new ArrayList<File>();
                java.io.File[] children = folder.listFiles();
                if (children != null) {
                    for (java.io.File child : children) {
                        items.add(describe(child));
                    }
                }
                // All children come back in one answer with no nextPageToken, where Drive pages
                // the list by maxResults.
                return json(new FileList().setKind("drive#fileList").setItems(items));
            } else if (path.startsWith(PREFIX + "/")) {
                String id = path.substring(PREFIX.length() + 1);
                java.io.File file = toFile(id);
                if (file == null || !file.exists()) {
                    return error(Response.Status.NOT_FOUND, "File not found: " + id);
                }
                if ("media".equals(session.getParms().get("alt"))) {
                    if (file.isDirectory()) {
                        return error(Response.Status.FORBIDDEN, "Only files with binary content can be downloaded");
                    }
                    return newFixedLengthResponse(Response.Status.OK, mimeType(file),
                            new FileInputStream(file), file.length());
                }
                return json(describe(file));
            }
            return error(Response.Status.NOT_FOUND, "Not Found");
        } catch (IOException e) {
            return error(Response.Status.INTERNAL_ERROR, e.toString());
        }
    }

    private File describe(java.io.File file) throws IOException {
        String id = toId(file);
        java.io.File parent = file.getParentFile();
        File f = new File().setKind("drive#file").setId(id).setTitle(file.getName())
                .setMimeType(file.isDirectory() ? FOLDER_MIME : mimeType(file))
                .setModifiedDate(new DateTime(file.lastModified()))
                .setParents(Collections.singletonList(new ParentReference().setId(toId(parent))));
        if (file.isFile()) {
            f.setFileSize(file.length());
            f.setDownloadUrl(getRootUrl() + "drive/v2/files/" + id + "?alt=media");
        }
        return f;
    }

    private String toId(java.io.File file) throws IOException {
        String base = root.getCanonicalPath();
        String path = file.getCanonicalPath();
        if (path.equals(base)) {
            return "root";
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(
                path.substring(base.length() + 1).getBytes(StandardCharsets.UTF_8));
    }

    /** The file of an id; null when the id names nothing below the root. */
    private java.io.File toFile(String id) throws IOException {
        if ("root".equals(id)) {
            return root;
        }
        try {
            java.io.File file = new java.io.File(root,
                    new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8));
            String base = root.getCanonicalPath() + java.io.File.separator;
            return file.getCanonicalPath().startsWith(base) ? file : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String mimeType(java.io.File file) {
        String mime = URLConnection.guessContentTypeFromName(file.getName());
        return mime != null ? mime : "application/octet-stream";
    }

    private static Response json(Object data) throws IOException {
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=UTF-8",
                JacksonFactory.getDefaultInstance().toString(data));
    }

    private static Response error(Response.Status status, String message) {
        // The error body holds only code and message; Drive's errors also carry an errors array
        // with domain and reason.
        return newFixedLengthResponse(status, "application/json; charset=UTF-8",
                "{\"error\":{\"code\":" + status.getRequestStatus() + ",\"message\":\""
                        + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}}");
    }
}
