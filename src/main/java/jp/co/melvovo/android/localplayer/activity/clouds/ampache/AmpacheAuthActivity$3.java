package jp.co.melvovo.android.localplayer.activity.clouds.ampache;

import android.widget.Toast;

import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.AmpacheService;
import jp.co.melvovo.android.localplayer.free.R;

/**
 * Result of checkAuth in AmpacheAuthActivity.
 */
class AmpacheAuthActivity$3 implements AmpacheService.AmpacheCallback {
    final AmpacheAuthActivity activity;

    AmpacheAuthActivity$3(AmpacheAuthActivity paramAmpacheAuthActivity) {
        this.activity = paramAmpacheAuthActivity;
    }

    @Override
    public void onSuccess() {
        Toast.makeText(this.activity, R.string.msg_auth_successful, 0).show();
        // This is the only place the label returns to confirmed after an edit.
        this.activity.textConfirm.setText(R.string.ampache_label_confirmed);
    }

    @Override
    public void onFailure(Throwable paramThrowable) {
        paramThrowable.printStackTrace();
        // On failure the confirmation label is left as it was.
        Toast.makeText(this.activity, R.string.msg_auth_failed, 0).show();
    }
}
