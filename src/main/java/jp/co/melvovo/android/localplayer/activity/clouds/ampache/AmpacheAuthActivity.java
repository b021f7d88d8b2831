/*
 * Screen for editing and testing the Ampache account settings that AmpacheService stores for each
 * server id. onCreate inflates the layout, binds the views with Butter Knife and fills the form
 * through loadAccount for the service's current server. Losing focus on a field compares its text
 * with the service's values: a known server id reloads the whole form, and other changed fields
 * mark the account unconfirmed. The check button authenticates with the on-screen values, and
 * AuthCheckCallback reports the result. The menu saves the server id and limit, logs out, or
 * clears the cached Ampache album, artist and song tables.
 */
package jp.co.melvovo.android.localplayer.activity.clouds.ampache;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.activity.BaseActivity;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.AmpacheService;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

public class AmpacheAuthActivity extends BaseActivity implements View.OnFocusChangeListener {
    private static final String TAG = AmpacheAuthActivity.class.getSimpleName();
    AutoCompleteTextView editServerId;
    AutoCompleteTextView editServerUrl;
    EditText editApiPath;
    EditText editUserId;
    EditText editPassword;
    TextView textConfirm;
    EditText editLimit;

    AmpacheService ampacheService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar ac = getSupportActionBar();
        ac.setDisplayHomeAsUpEnabled(true);
        // Clears only the show-home flag, so the up arrow enabled on the line before stays
        // visible.
        ac.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);

        // The keyboard stays hidden when the screen opens, even though an edit field may get
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_ampache_auth);
        ButterKnife.inject(this);
        ampacheService = ((MyApplication) getApplication()).getAmpacheService();

        editServerId.setCompletionHint(getString(R.string.ampache_label_serverId_hint));
        // With a threshold of 1, stored server ids are suggested after the first typed character.
        editServerId.setThreshold(1);
        ArrayAdapter<String> serverIdAdapter = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                ampacheService.getServerIds());
        editServerId.setAdapter(serverIdAdapter);

        editServerUrl.setCompletionHint(getString(R.string.ampache_label_serverurl_hint));
        editServerUrl.setThreshold(1);
        // Focus changes on all six fields come to onFocusChange. The limit field has no branch
        // there, so leaving it changes nothing.
        editServerId.setOnFocusChangeListener(this);
        editServerUrl.setOnFocusChangeListener(this);
        editApiPath.setOnFocusChangeListener(this);
        editUserId.setOnFocusChangeListener(this);
        editPassword.setOnFocusChangeListener(this);
        editLimit.setOnFocusChangeListener(this);

        loadAccount(ampacheService.getCurrentServerId());
    }

    @Override
    public int getLayoutId() {
        // The layout is set directly in onCreate through setContentView.
        return -1;
    }

    @Override
    public void setupViews() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ampache_auth_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // Home returns at once. The other items fall through to the superclass after
                // acting, whatever it returns.
                return true;
            case R.id.action_logout:
                logout();
                break;
            case R.id.action_submit:
                saveConfig();
                break;
            case R.id.action_reset:
                showResetDialog();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reloads the service, then fills every field from the preferences of serverId. Missing values
     * default to an empty string, an api path of "/server/xml.server.php" and a limit of 100. The
     * confirmed label follows checkConfig(), which gets no server id. The URL suggestions are
     * replaced with those stored for this server id.
     */
    public void loadAccount(String serverId) {
        ampacheService.reload();
        editServerId.setText(serverId);
        editServerUrl.setText(ampacheService.readString(ampacheService.getPreferences(serverId), "key.serverurl", ""));
        editApiPath.setText(ampacheService.readString(ampacheService.getPreferences(serverId), "key.apipath", "/server/xml.server.php"));
        editUserId.setText(ampacheService.readString(ampacheService.getPreferences(serverId), "key.userid", ""));
        editPassword.setText(ampacheService.readString(ampacheService.getPreferences(serverId), "key.password", ""));
        editLimit.setText(String.valueOf(ampacheService.readInt(ampacheService.getPreferences(serverId), "key.limit", 100)));
        textConfirm.setText(ampacheService.checkConfig() == 0 ? R.string.ampache_label_confirmed : R.string.ampache_label_unconfirmed);

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                ampacheService.getServerUrls(serverId));
        editServerUrl.setAdapter(spinnerAdapter);
    }

    void onClickButton(Button btn) {
        if (btn.getId() == R.id.buttonCheck) {
            checkAuth();
        }
    }

    private void logout() {
        ampacheService.logout(this);
        finish();
    }

    /**
     * Yes runs ResetCacheListener, which clears the cached Ampache data. No only closes the
     * dialog.
     */
    private void showResetDialog() {
        AlertDialog.Builder dialog;
        dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.ampache_label_reset);
        dialog.setMessage(R.string.ampache_label_reset_db);
        dialog.setPositiveButton(android.R.string.yes, new ResetCacheListener(this));
        dialog.setNegativeButton(android.R.string.no, null);
        dialog.create().show();
    }

    private void saveConfig() {
        // A non-zero result is used as a string resource id for the toast. The activity then
        // closes without showing the dialog or saving.
        int err = ampacheService.checkConfig();

        if (err != 0) {
            Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        AlertDialog.Builder dialog;
        dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.label_confirm);
        dialog.setMessage(R.string.ampache_label_save_config);
        dialog.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface,
                                        int which) {
                        // save receives only the server id text and the limit parsed by
                        // MiscUtils.toInt. The service then logs out and the screen closes.
                        ampacheService.save(editServerId.getText().toString(),
                                MiscUtils.toInt(editLimit.getText().toString()));
                        ampacheService.logout(AmpacheAuthActivity.this);

                        finish();
                    }
                });
        dialog.setNegativeButton(android.R.string.no, null);
        dialog.create().show();
    }

    private void checkAuth() {
        String serverUrl = editServerUrl.getText().toString();
        String apiPath = editApiPath.getText().toString();
        String userId = editUserId.getText().toString();
        String password = editPassword.getText().toString();

        // Authenticates with the values currently on screen, not the stored ones. The result
        // arrives in AuthCheckCallback.
        ampacheService.authenticate(serverUrl, apiPath, userId, password,
                new AuthCheckCallback(this));
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Only losing focus is handled. The confirmed label is set back to confirmed only by a
        // successful check or by loadAccount.
        if (hasFocus == false) {
            if (view == editServerId) {
                // The form reloads only when the typed id differs from the current one and exactly
                // matches a stored id. For example, with current id "home", typing "work" when
                // "work" is stored refills every field from its preferences. Typing an id that is
                // not stored leaves the fields as they are.
                if (editServerId.getText().toString().equals(ampacheService.getCurrentServerId()) == false) {
                    String serverId = editServerId.getText().toString();
                    ArrayAdapter<String> serverIdAdapter = (ArrayAdapter<String>) editServerId.getAdapter();
                    for (int i = 0; i < serverIdAdapter.getCount(); i++) {
                        if (serverIdAdapter.getItem(i).equals(serverId)) {
                            loadAccount(serverId);
                            break;
                        }
                    }
                }
            } else if (view == editServerUrl) {
                // Comparisons are against the service's current values. Typing the old value back
                // does not restore the confirmed label.
                if (editServerUrl.getText().toString().equals(ampacheService.getServerUrl()) == false) {
                    textConfirm.setText(R.string.ampache_label_unconfirmed);
                }
            } else if (view == editApiPath) {
                if (editApiPath.getText().toString().equals(ampacheService.getApiPath()) == false) {
                    textConfirm.setText(R.string.ampache_label_unconfirmed);
                }
            } else if (view == editUserId) {
                if (editUserId.getText().toString().equals(ampacheService.getUserId()) == false) {
                    textConfirm.setText(R.string.ampache_label_unconfirmed);
                }
            } else if (view == editPassword) {
                if (editPassword.getText().toString().equals(ampacheService.getPassword()) == false) {
                    textConfirm.setText(R.string.ampache_label_unconfirmed);
                }
            }
        }
    }

    /**
     * Positive-button handler of the reset dialog.
     */
    static class ResetCacheListener implements DialogInterface.OnClickListener {
        /**
         * The activity supplies the ContentResolver and the toast context.
         */
        final AmpacheAuthActivity activity;

        ResetCacheListener(AmpacheAuthActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // A null selection deletes every row, so all cached Ampache albums, artists and songs
            // are removed.
            this.activity.getContentResolver().delete(PlayOrderContentProvider.AMPACHE_ALBUM_URI, null, null);
            this.activity.getContentResolver().delete(PlayOrderContentProvider.AMPACHE_ARTIST_URI, null, null);
            this.activity.getContentResolver().delete(PlayOrderContentProvider.AMPACHE_SONG_URI, null, null);
            Toast.makeText(this.activity, R.string.msg_delete_successful, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Result of checkAuth.
     */
    static class AuthCheckCallback implements AmpacheService.AmpacheCallback {
        final AmpacheAuthActivity activity;

        AuthCheckCallback(AmpacheAuthActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSuccess() {
            Toast.makeText(this.activity, R.string.msg_auth_successful, Toast.LENGTH_SHORT).show();
            // Success is the only path besides loadAccount that marks the form confirmed.
            this.activity.textConfirm.setText(R.string.ampache_label_confirmed);
        }

        @Override
        public void onFailure(Throwable throwable) {
            throwable.printStackTrace();
            // On failure only a toast is shown, and the label keeps its previous state.
            Toast.makeText(this.activity, R.string.msg_auth_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
