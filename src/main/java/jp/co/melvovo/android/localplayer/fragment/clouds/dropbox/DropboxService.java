package jp.co.melvovo.android.localplayer.fragment.clouds.dropbox;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import jp.co.melvovo.android.localplayer.net.StreamCacheClient;
import jp.co.melvovo.android.localplayer.net.StreamSource;

/**
 * The app's Dropbox account. Its sign-in is kept in the preferences; its files are served by the
 * Dropbox API from the folder that the preference key.dropbox.folder names. It gives the stream
 * server the bytes of Dropbox items (stream:///&lt;path&gt;).
 */
public class DropboxService implements StreamSource {
    static final String KEY_TOKEN = "key.dropbox.token";
    static final String KEY_FOLDER = "key.dropbox.folder";

    private AndroidAuthSession session;

    public boolean isConnected(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_TOKEN, null) != null;
    }

    private synchronized AndroidAuthSession getSession(Context context) {
        if (session == null) {
            session = new AndroidAuthSession(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(KEY_TOKEN, null));
        }
        return session;
    }

    public DropboxAPI<AndroidAuthSession> getApi(Context context) {
        String folder = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_FOLDER,
                new File(Environment.getExternalStorageDirectory(), "Dropbox").getPath());
        return new DropboxAPI<AndroidAuthSession>(getSession(context), new File(folder));
    }

    /**
     * Starts a sign-in; the activity finishes it in its onResume, on the return to the app.
     */
    public void startAuthentication(Activity activity) {
        getSession(activity).startOAuth2Authentication(activity);
    }

    /**
     * Finishes a sign-in that was granted, and keeps its token. Called from the onResume of the
     * activity that started it.
     */
    public void onResume(Activity activity) {
        AndroidAuthSession session = getSession(activity);
        if (session.authenticationSuccessful()) {
            session.finishAuthentication();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            editor.putString(KEY_TOKEN, session.getOAuth2AccessToken()).apply();
        }
    }

    /**
     * Dropbox URIs have no host and the file's path.
     */
    @Override
    public boolean accepts(Uri uri) {
        return StreamCacheClient.SCHEME.equals(uri.getScheme()) && TextUtils.isEmpty(uri.getHost())
                && uri.getPath() != null && uri.getPath().startsWith("/");
    }

    @Override
    public InputStream openStream(Context context, Uri uri) throws IOException {
        try {
            return getApi(context).getFileStream(uri.getPath(), null);
        } catch (DropboxException e) {
            throw new IOException(e);
        }
    }
}
