package jp.co.melvovo.android.localplayer.fragment.localfile;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;

/**
 * Reads a playlist file (.m3u, .m3u8 or the app's .index): one entry a line; blank lines and
 * lines starting with '#' (#EXTM3U, #EXTINF, comments) are skipped. Each entry becomes a
 * PListItem and is turned into a track by the filter; entries it skips or cannot find are left
 * out.
 */
public class PlaylistParser {

    /** Decides which entries to read and finds the track of each. */
    public static abstract class AbstractFilter {
        /** True to skip the entry. */
        public abstract boolean isFilter(PListItem.TYPE type, String path);

        /** The track of the entry, or null when there is none. */
        public abstract MediaMetaInfo find(PListItem.TYPE type, String data);

        /** The bytes of the playlist file that the item holds: a file here; a cloud reads its own. */
        public InputStream open(FileViewItem item) throws IOException {
            return new FileInputStream((File) item.getData());
        }
    }

    /** Builds the track of an entry from its file name and its path or URL. */
    public interface MetaCallback {
        MediaMetaInfo createInfo(String name, String url);
    }

    private Context context;
    private AbstractFilter filter;

    public PlaylistParser(Context context, AbstractFilter filter) {
        this.context = context;
        this.filter = filter;
    }

    public PlaylistParser(Context context, final MetaCallback callback) {
        this(context, new AbstractFilter() {
            @Override
            public boolean isFilter(PListItem.TYPE type, String path) {
                return false;
            }

            @Override
            public MediaMetaInfo find(PListItem.TYPE type, String data) {
                return callback.createInfo(new File(data).getName(), data);
            }
        });
    }

    /** The tracks of the playlist file that the item holds, in file order. */
    public List<MediaMetaInfo> parse(FileViewItem item) throws IOException {
        File folder = item.getData() instanceof File ? ((File) item.getData()).getParentFile() : null;
        List<MediaMetaInfo> tracks = new ArrayList<MediaMetaInfo>();
        for (PListItem entry : readEntries(filter.open(item), folder)) {
            if (!filter.isFilter(entry.type, entry.data)) {
                MediaMetaInfo info = filter.find(entry.type, entry.data);
                if (info != null) {
                    tracks.add(info);
                }
            }
        }
        return tracks;
    }

    /** The entries of the file; a relative entry is resolved against the file's folder. */
    List<PListItem> readEntries(InputStream in, File folder) throws IOException {
        List<PListItem> entries = new ArrayList<PListItem>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // A UTF-8 byte order mark may lead the first line.
                line = line.replace("\uFEFF", "").trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("file:")) {
                    entries.add(new PListItem(PListItem.TYPE.ABSOLUTE, Uri.parse(line).getPath()));
                } else if (line.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*")) {
                    entries.add(new PListItem(PListItem.TYPE.URL, line));
                } else {
                    String path = line.replace('\\', '/');
                    if (path.startsWith("/")) {
                        entries.add(new PListItem(PListItem.TYPE.ABSOLUTE, path));
                    } else {
                        entries.add(new PListItem(PListItem.TYPE.RELATIVE,
                                new File(folder, path).getPath()));
                    }
                }
            }
        } finally {
            reader.close();
        }
        return entries;
    }
}
