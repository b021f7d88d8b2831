package jp.co.melvovo.android.localplayer.fragment.clouds.ampache;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's Ampache account. Its sign-in is kept in the preferences.
 */
public class AmpacheService {
    static final String KEY_TOKEN = "key.ampache.auth";

    public boolean isConnected(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_TOKEN, null) != null;
    }
}
