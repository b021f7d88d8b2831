package jp.co.melvovo.android.localplayer.fragment.localfile;

/**
 * An entry of a playlist file.
 */
public class PListItem {

    /**
     * ABSOLUTE: a full path or a URI; RELATIVE: a path from the playlist file's folder.
     */
    public enum TYPE {
        ABSOLUTE, RELATIVE
    }
}
