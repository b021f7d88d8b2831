package jp.co.melvovo.android.localplayer.fragment.localfile;

/**
 * One entry of a playlist file, as written in it: an absolute path, a path relative to the
 * playlist's folder, or a URL.
 */
public class PListItem {

    public enum TYPE {
        ABSOLUTE,
        RELATIVE,
        URL
    }

    public final TYPE type;
    /** The entry's path (made absolute for a relative entry) or its URL. */
    public final String data;

    public PListItem(TYPE type, String data) {
        this.type = type;
        this.data = data;
    }
}
