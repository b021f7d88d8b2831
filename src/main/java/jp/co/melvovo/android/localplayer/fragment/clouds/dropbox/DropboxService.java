package jp.co.melvovo.android.localplayer.fragment.clouds.dropbox;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's Dropbox account. Its sign-in is kept in the preferences.
 */
public class DropboxService {
    static final String KEY_TOKEN = "key.dropbox.token";

    public boolean isConnected(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_TOKEN, null) != null;
    }
}
