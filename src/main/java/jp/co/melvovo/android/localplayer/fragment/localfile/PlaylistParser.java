package jp.co.melvovo.android.localplayer.fragment.localfile;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;

/**
 * Reads playlist files (.m3u, .m3u8 and the app's own .index): one entry a line, a full path, a
 * URI or a path relative to the file's folder; lines starting with '#' are comments. Each entry
 * is looked up through the filter, and entries it rejects or cannot find are left out.
 */
public class PlaylistParser {

    public static abstract class AbstractFilter {
        public abstract boolean isFilter(PListItem.TYPE type, String path);

        public abstract MediaMetaInfo find(PListItem.TYPE type, String data);
    }

    private final AbstractFilter filter;

    public PlaylistParser(Context context, AbstractFilter filter) {
        this.filter = filter;
    }

    public List<MediaMetaInfo> parse(FileViewItem item) throws IOException {
        File file = (File) item.getData();
        List<MediaMetaInfo> list = new ArrayList<MediaMetaInfo>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                }
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                PListItem.TYPE type = PListItem.TYPE.ABSOLUTE;
                String path = line;
                if (!line.startsWith("/") && !line.contains("://")) {
                    type = PListItem.TYPE.RELATIVE;
                    path = new File(file.getParentFile(), line.replace('\\', '/')).getPath();
                }
                if (!filter.isFilter(type, path)) {
                    MediaMetaInfo info = filter.find(type, path);
                    if (info != null) {
                        list.add(info);
                    }
                }
            }
        } finally {
            reader.close();
        }
        return list;
    }
}
