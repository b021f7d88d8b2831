package jp.co.melvovo.android.localplayer.fragment.clouds.box;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's Box account. Its sign-in is kept in the preferences.
 */
public class BoxnetService {
    static final String KEY_TOKEN = "key.boxnet.token";

    public boolean isConnected(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_TOKEN, null) != null;
    }
}
