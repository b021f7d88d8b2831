// A stand-in for the Box Android SDK client, written from the app's calls: serves a folder on this machine as the account's files.
package com.box.boxandroidlibv2;

import com.box.boxandroidlibv2.dao.BoxAndroidFile;
import com.box.boxandroidlibv2.dao.BoxAndroidFolder;
import com.box.boxjavalibv2.dao.BoxCollection;
import com.box.boxjavalibv2.dao.BoxItem;
import com.box.boxjavalibv2.dao.BoxTypedObject;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.boxjavalibv2.requests.requestobjects.BoxDefaultRequestObject;
import com.box.boxjavalibv2.requests.requestobjects.BoxPagingRequestObject;
import com.box.restclientv2.exceptions.BoxRestException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Items are the files and folders under the root folder. The root's id is "0"; every other id
 * is a number made from the item's path under the root, so it stays the same between runs.
 */
public class BoxAndroidClient {
    private final File root;
    private final String accessToken;

    public BoxAndroidClient(File root, String accessToken) {
        this.root = root;
        this.accessToken = accessToken;
    }

    public FoldersManager getFoldersManager() {
        return new FoldersManager();
    }

    public FilesManager getFilesManager() {
        return new FilesManager();
    }

    public class FoldersManager {
        /**
         * The folder's items in name order, limit items from offset.
         */
        public BoxCollection getFolderItems(String folderId, BoxPagingRequestObject request)
                throws BoxRestException, BoxServerException, AuthFatalFailureException {
            File folder = find(folderId);
            File[] files = folder.listFiles();
            if (files == null) {
                throw new BoxServerException("not a folder: " + folderId);
            }
            Arrays.sort(files);
            List<BoxTypedObject> entries = new ArrayList<BoxTypedObject>();
            for (int i = request.getOffset();
                    i < files.length && i < request.getOffset() + request.getLimit(); i++) {
                entries.add(toItem(files[i]));
            }
            return new BoxCollection(entries);
        }
    }

    public class FilesManager {
        public BoxAndroidFile getFile(String fileId, BoxDefaultRequestObject request)
                throws BoxRestException, BoxServerException, AuthFatalFailureException {
            return (BoxAndroidFile) toItem(findFile(fileId));
        }

        /**
         * The file's bytes; the caller closes the stream.
         */
        public InputStream downloadFile(String fileId, BoxDefaultRequestObject request)
                throws BoxRestException, BoxServerException, AuthFatalFailureException {
            try {
                return new FileInputStream(findFile(fileId));
            } catch (IOException e) {
                throw new BoxRestException(e);
            }
        }
    }

    private BoxItem toItem(File file) {
        Date modified = new Date(file.lastModified());
        if (file.isDirectory()) {
            return new BoxAndroidFolder(idOf(file), file.getName(), modified, (double) sizeOf(file));
        }
        return new BoxAndroidFile(idOf(file), file.getName(), modified, (double) file.length());
    }

    private static long sizeOf(File file) {
        File[] files = file.listFiles();
        if (files == null) {
            return file.length();
        }
        long size = 0;
        for (File f : files) {
            size += sizeOf(f);
        }
        return size;
    }

    private String idOf(File file) {
        if (file.equals(root)) {
            return "0";
        }
        String path = file.getPath().substring(root.getPath().length());
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(path.getBytes("UTF-8"));
            // The id is the first 7 bytes of the SHA-1 of the path under the root, read as a
            // number, unlike Box, whose server assigns ids; here renaming or moving an item
            // changes its id.
            return new BigInteger(1, Arrays.copyOf(digest, 7)).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The file or folder with the id, looked for through the whole tree.
     */
    private File find(String id) throws BoxServerException, AuthFatalFailureException {
        // Any non-null token counts as signed in, unlike Box, whose server checks the token; only
        // a null token gives AuthFatalFailureException here.
        if (accessToken == null) {
            throw new AuthFatalFailureException("not signed in");
        }
        File file = "0".equals(id) && root.isDirectory() ? root : find(root, id);
        if (file == null) {
            throw new BoxServerException("no item " + id);
        }
        return file;
    }

    private File findFile(String id) throws BoxServerException, AuthFatalFailureException {
        File file = find(id);
        if (!file.isFile()) {
            throw new BoxServerException("not a file: " + id);
        }
        return file;
    }

    private File find(File folder, String id) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                File found = idOf(f).equals(id) ? f : find(f, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
