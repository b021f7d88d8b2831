package jp.co.melvovo.android.localplayer.fragment.clouds.skydrive;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's OneDrive account. Its sign-in is kept in the preferences.
 */
public class SkyDriveService {
    static final String KEY_TOKEN = "key.skydrive.token";

    public boolean isConnected(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_TOKEN, null) != null;
    }
}
