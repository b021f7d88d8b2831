package jp.co.melvovo.android.localplayer.activity.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;

import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.free.R;

/**
 * The settings screen, over the keys that Setting reads. Its button rows scan the media and delete
 * the cache files; the sign-in rows sign in to Box and Dropbox; other rows open the legal and log
 * screens.
 */
public class SettingsActivity extends PreferenceActivity
        implements View.OnClickListener, Preference.OnPreferenceClickListener {

    public static final String EXTRA_TYPE = "extra.type";

    public static final String VALUE_SETTING = "setting";

    static final String KEY_SCAN_MEDIA = "key.scan.media";

    static final String KEY_DELETE_CACHE = "key.delete.cache";

    static final String KEY_BOXNET_SIGNIN = "key.boxnet.signin";

    static final String KEY_DROPBOX_SIGNIN = "key.dropbox.signin";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        setupButton(KEY_SCAN_MEDIA, R.string.label_scan);
        setupButton(KEY_DELETE_CACHE, R.string.label_delete);
        findPreference(KEY_BOXNET_SIGNIN).setOnPreferenceClickListener(this);
        findPreference(KEY_DROPBOX_SIGNIN).setOnPreferenceClickListener(this);
    }

    /**
     * Back from Dropbox's sign-in: its grant is kept. The sign-ins are shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ((MyApplication) getApplication()).getDropboxService().onResume(this);
        showSignIns();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        MyApplication application = (MyApplication) getApplication();
        if (KEY_BOXNET_SIGNIN.equals(preference.getKey())) {
            application.getBoxnetService().authenticate(this);
        } else {
            application.getDropboxService().startAuthentication(this);
        }
        showSignIns();
        return true;
    }

    private void showSignIns() {
        MyApplication application = (MyApplication) getApplication();
        String signedIn = getString(R.string.label_signed_in);
        findPreference(KEY_BOXNET_SIGNIN).setSummary(
                application.getBoxnetService().isConnected(this) ? signedIn : null);
        findPreference(KEY_DROPBOX_SIGNIN).setSummary(
                application.getDropboxService().isConnected(this) ? signedIn : null);
    }

    private void setupButton(String key, int textId) {
        ButtonPreference preference = (ButtonPreference) findPreference(key);
        preference.setButtonText(getString(textId));
        preference.setOnButtonClickListener(this);
    }

    /**
     * A button row was tapped; its tag is the preference key.
     */
    @Override
    public void onClick(View v) {
        if (KEY_SCAN_MEDIA.equals(v.getTag())) {
            new MediaScanner(this).execute();
        } else if (KEY_DELETE_CACHE.equals(v.getTag())) {
            new DeleteCacheFileTask(this).execute();
        }
    }
}
