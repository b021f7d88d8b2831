/*
 * Signs the user in to OneDrive through the application's shared SkyDriveService while a sign-in
 * layout is shown. onCreate passes an anonymous listener to signIn. A CONNECTED status hands the
 * session to the service and closes the screen. Any other status or an error only shows a toast
 * and leaves the screen open. The activity also implements LiveAuthListener itself with the same
 * success path, but its own error path logs the error and closes the screen.
 */
package jp.co.melvovo.android.localplayer.activity.clouds.skydrive;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.fragment.clouds.skydrive.SkyDriveService;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.util.LogUtil;

/**
 * Takes the session from the sign-in result and leaves the OneDrive client work to the
 * SkyDriveService held by the application.
 */
public class SkyDriveAuthActivity extends Activity implements
        LiveAuthListener {

    static final String logTag = SkyDriveAuthActivity.class.getSimpleName();

    SkyDriveService skyDriveService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.onedrive_signin);

        // The cast requires MyApplication to be the application class in the manifest; any other
        // class makes this line throw ClassCastException.
        MyApplication app = (MyApplication) getApplicationContext();
        skyDriveService = app.getSkyDriveService();
        // サインイン
        skyDriveService.signIn(SkyDriveAuthActivity.this, new LiveAuthListener() {

            @Override
            public void onAuthComplete(LiveStatus status, LiveConnectSession session,
                    Object userState) {
                // サインイン完了時の処理
                if (status == LiveStatus.CONNECTED) {
                    // The session is stored before finish(). On any other status the activity
                    // stays open, so the toast is shown over the sign-in layout.
                    skyDriveService.setSession(SkyDriveAuthActivity.this, session);
                    finish();
                } else {
                    Toast.makeText(SkyDriveAuthActivity.this, //
                            "Login did not connect. Status is " + status + ".", Toast.LENGTH_SHORT)//
                            .show();
                }
            }

            @Override
            public void onAuthError(LiveAuthException exception, Object userState) {
                Toast.makeText(SkyDriveAuthActivity.this, //
                        "Login did not connect. Status is " + exception.getMessage() + ".",
                        Toast.LENGTH_SHORT)//
                        .show();
            }
        }, true);

    }

    @Override
    public void onAuthComplete(LiveStatus status, LiveConnectSession session,
            Object userState) {
        // Same success path as the anonymous listener in onCreate; a failed status is also written
        // to the debug log here.
        if (status == LiveStatus.CONNECTED) {
            skyDriveService.setSession(SkyDriveAuthActivity.this, session);
            finish();
        } else {
            LogUtil.debug(logTag, "One Drive auth failed");
            Toast.makeText(SkyDriveAuthActivity.this, //
                    "Login did not connect. Status is " + status + ".", Toast.LENGTH_SHORT)//
                    .show();
        }
    }

    @Override
    public void onAuthError(LiveAuthException exception, Object userState) {
        // Unlike the anonymous listener's error path, this one closes the activity after the
        // toast, so the user goes back to the previous screen.
        LogUtil.error(logTag, "One Drive auth error ", exception);
        Toast.makeText(SkyDriveAuthActivity.this, //
                "One Drive auth error " + exception.getMessage(), Toast.LENGTH_SHORT).show();
        finish();
    }

}
