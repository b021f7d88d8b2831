// A stand-in for the Dropbox SDK v1 API, written from the app's calls: serves a folder on this machine as the account's files.
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Paths start with "/", the root folder being "/". The stand-in keeps no revisions: hash and rev
 * are not used.
 */
public class DropboxAPI<SESS_T extends AndroidAuthSession> {
    /** The form of Entry.modified. */
    public static final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";

    private final SESS_T session;
    private final File root;

    public DropboxAPI(SESS_T session, File root) {
        this.session = session;
        this.root = root;
    }

    public SESS_T getSession() {
        return session;
    }

    /**
     * The entry of the path; with list, a folder's entry holds its children in name order, and
     * more than fileLimit of them (when above 0) is an error.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev)
            throws DropboxException {
        File file = find(path);
        Entry entry = toEntry(file);
        File[] files = file.listFiles();
        if (list && files != null) {
            if (fileLimit > 0 && files.length > fileLimit) {
                throw new DropboxException("too many files in " + path);
            }
            Arrays.sort(files);
            entry.contents = new ArrayList<Entry>();
            for (File f : files) {
                entry.contents.add(toEntry(f));
            }
        }
        return entry;
    }

    /**
     * The file's bytes; the caller closes the stream.
     */
    public InputStream getFileStream(String path, String rev) throws DropboxException {
        File file = find(path);
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new DropboxException(e);
        }
    }

    private File find(String path) throws DropboxException {
        if (!session.isLinked()) {
            throw new DropboxException("not signed in");
        }
        File file = "/".equals(path) ? root : new File(root, path);
        if (!file.exists()) {
            throw new DropboxException("not found: " + path);
        }
        return file;
    }

    private Entry toEntry(File file) {
        Entry entry = new Entry();
        String path = file.getPath().substring(root.getPath().length());
        entry.path = path.length() == 0 ? "/" : path;
        entry.isDir = file.isDirectory();
        entry.bytes = entry.isDir ? 0 : file.length();
        entry.size = formatSize(entry.bytes);
        entry.modified = new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date(file.lastModified()));
        return entry;
    }

    private static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " bytes";
        }
        String[] units = {"KB", "MB", "GB"};
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }

    public static class Entry {
        public String path;
        public boolean isDir;
        /** Children of a listed folder, else null. */
        public List<Entry> contents;
        public String modified;
        /** Size for people to read, e.g. "2.5 MB". */
        public String size;
        public long bytes;

        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }
}
