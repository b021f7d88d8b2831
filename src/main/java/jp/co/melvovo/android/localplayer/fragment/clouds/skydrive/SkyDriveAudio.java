package jp.co.melvovo.android.localplayer.fragment.clouds.skydrive;

import org.json.JSONObject;

/**
 * An audio file with the tags OneDrive read from it; missing tags are null.
 */
public class SkyDriveAudio extends SkyDriveObject {
    SkyDriveAudio(JSONObject object) {
        super(object);
    }

    public String getTitle() {
        return object.optString("title", null);
    }

    public String getAlbum() {
        return object.optString("album", null);
    }

    public String getArtist() {
        return object.optString("artist", null);
    }

    /** Milliseconds, as text. */
    public String getDuration() {
        return object.optString("duration", null);
    }
}
