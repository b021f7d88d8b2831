package jp.co.melvovo.android.localplayer.fragment.clouds.skydrive;

import org.json.JSONObject;

/**
 * An item of a OneDrive answer (Live REST JSON), of the class its "type" names.
 */
public abstract class SkyDriveObject {
    protected final JSONObject object;

    SkyDriveObject(JSONObject object) {
        this.object = object;
    }

    /**
     * folder, album and audio items get their own class; any other item (file, photo...) is a
     * SkyDriveFile.
     */
    public static SkyDriveObject create(JSONObject object) {
        String type = object.optString("type");
        if ("folder".equals(type)) {
            return new SkyDriveFolder(object);
        } else if ("album".equals(type)) {
            return new SkyDriveAlbum(object);
        } else if ("audio".equals(type)) {
            return new SkyDriveAudio(object);
        }
        return new SkyDriveFile(object);
    }

    public String getId() {
        return object.optString("id");
    }

    public String getName() {
        return object.optString("name");
    }

    public String getUpdatedTime() {
        return object.optString("updated_time");
    }

    public String getDescription() {
        return object.optString("description");
    }

    /** The file's size in bytes; 0 for a folder. */
    public long getSize() {
        return object.optLong("size");
    }
}
