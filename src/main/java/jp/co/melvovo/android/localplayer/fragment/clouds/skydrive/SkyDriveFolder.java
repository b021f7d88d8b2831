/*
 * A OneDrive folder item; optInt reads a missing count as 0.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.skydrive;

import org.json.JSONObject;

public class SkyDriveFolder extends SkyDriveObject {
    SkyDriveFolder(JSONObject object) {
        super(object);
    }

    /** The number of items in it. */
    public int getCount() {
        return object.optInt("count");
    }
}
