package jp.co.melvovo.android.localplayer.activity.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import jp.co.melvovo.android.localplayer.free.R;

/**
 * The settings screen, over the keys that Setting reads.
 */
public class SettingsActivity extends PreferenceActivity {

    public static final String EXTRA_TYPE = "extra.type";

    public static final String VALUE_SETTING = "setting";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
