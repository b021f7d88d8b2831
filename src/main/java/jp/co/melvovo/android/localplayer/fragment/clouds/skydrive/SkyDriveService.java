/*
 * Holds the OneDrive sign-in and serves OneDrive files as streams. setSession keeps the session
 * and also stores its access token, and isConnected only checks that the token exists, so the app
 * counts as signed in after a restart while session is still null. getClient then starts a sign-in
 * from the stored login, whose listener fills the session through setSession. accepts and
 * openStream turn a stream URI back into a media id and download that id's content.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.skydrive;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveStatus;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import jp.co.melvovo.android.localplayer.net.StreamCacheClient;
import jp.co.melvovo.android.localplayer.net.StreamSource;
import jp.co.melvovo.android.localplayer.util.LogUtil;

/**
 * The app's OneDrive account. Its sign-in is kept in the preferences, its session here; its
 * stream URIs are stream://&lt;file id&gt; (OneDrive file ids start with "file.").
 */
public class SkyDriveService implements StreamSource {
    static final String TAG = SkyDriveService.class.getSimpleName();
    static final String KEY_TOKEN = "key.skydrive.token";
    static final String CLIENT_ID = "jp.co.melvovo.android.localplayer";
    /**
     * Sign-in, offline access and OneDrive file access, asked for both at login and on a silent
     * sign-in.
     */
    static final List<String> SCOPES = Arrays.asList("wl.signin", "wl.offline_access", "wl.skydrive");

    /**
     * Null until a sign-in listener calls setSession; it is shared by every later getClient and
     * openStream call on this instance.
     */
    private LiveConnectSession session;

    public boolean isConnected(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_TOKEN, null) != null;
    }

    /**
     * Signs in with the sign-in screen (interactive) or from the kept sign-in.
     */
    public void signIn(Activity activity, LiveAuthListener listener, boolean interactive) {
        LiveAuthClient auth = new LiveAuthClient(activity, CLIENT_ID);
        if (interactive) {
            auth.login(activity, SCOPES, listener);
        } else {
            // Uses the stored login without showing the sign-in screen.
            auth.initialize(SCOPES, listener);
        }
    }

    public void setSession(Context context, LiveConnectSession session) {
        this.session = session;
        // The stored token is what isConnected checks; apply writes it without waiting.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(KEY_TOKEN, session.getAccessToken()).apply();
    }

    /**
     * The client of the session, taking up the kept sign-in first; null when signed out.
     */
    public LiveConnectClient getClient(final Context context) {
        // A silent sign-in is tried only when no session is held yet and a token was stored.
        if (session == null && isConnected(context)) {
            new LiveAuthClient(context, CLIENT_ID).initialize(SCOPES, new LiveAuthListener() {
                @Override
                public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
                    // Any other status leaves session as it was.
                    if (status == LiveStatus.CONNECTED) {
                        setSession(context, session);
                    }
                }

                @Override
                public void onAuthError(LiveAuthException exception, Object userState) {
                    LogUtil.error(TAG, "sign-in", exception);
                }
            });
        }
        // Null unless a session is held when this line runs; each call wraps the same session in a
        // new client.
        return session == null ? null : new LiveConnectClient(session);
    }

    @Override
    public boolean accepts(Uri uri) {
        // The id comes from the whole URI string and may be null, which accepts rejects.
        String id = StreamCacheClient.convPath2MediaId(uri.toString());
        // For example an id "file.abc" is accepted and "folder.abc" is not.
        return StreamCacheClient.SCHEME.equals(uri.getScheme()) && id != null && id.startsWith("file.");
    }

    @Override
    public InputStream openStream(Context context, Uri uri) throws IOException {
        LiveConnectClient client = getClient(context);
        // Signed out is reported as an IOException, the same failure type as a failed download.
        if (client == null) {
            throw new IOException("OneDrive is signed out");
        }
        try {
            // The "/content" suffix asks for the file's bytes rather than its metadata: "file.abc"
            // becomes "file.abc/content".
            return client.download(StreamCacheClient.convPath2MediaId(uri.toString()) + "/content").getStream();
        } catch (LiveOperationException e) {
            throw new IOException(e);
        }
    }
}
