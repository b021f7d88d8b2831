/*
 * Any OneDrive item that is not a folder, album or audio file.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.skydrive;

import org.json.JSONObject;

public class SkyDriveFile extends SkyDriveObject {
    SkyDriveFile(JSONObject object) {
        super(object);
    }
}
