package jp.co.melvovo.android.localplayer.fragment.clouds.googledrive;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's Google Drive account. Its sign-in is kept in the preferences.
 */
public class GoogleDriveService {
    static final String KEY_TOKEN = "key.googledrive.account";

    public boolean isConnected(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_TOKEN, null) != null;
    }
}
