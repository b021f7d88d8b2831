package jp.co.melvovo.android.localplayer.fragment.clouds.box;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.box.boxandroidlibv2.BoxAndroidClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import jp.co.melvovo.android.localplayer.net.StreamCacheClient;
import jp.co.melvovo.android.localplayer.net.StreamSource;

/**
 * The app's Box account. Its sign-in is kept in the preferences; its files are served by the Box
 * client from the folder that the preference key.boxnet.folder names. It gives the stream server
 * the bytes of Box items (stream://&lt;file id&gt;).
 */
public class BoxnetService implements StreamSource {
    static final String KEY_TOKEN = "key.boxnet.token";
    static final String KEY_FOLDER = "key.boxnet.folder";

    public boolean isConnected(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_TOKEN, null) != null;
    }

    public boolean isAuthenticated(Context context) {
        return isConnected(context);
    }

    /**
     * Signs in. Box's sign-in is not rebuilt: a stand-in grants it at once and the token is kept.
     * True when the account can be used.
     */
    public boolean authenticate(Activity activity) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(KEY_TOKEN, UUID.randomUUID().toString()).apply();
        return isAuthenticated(activity);
    }

    public BoxAndroidClient getClient(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String folder = preferences.getString(KEY_FOLDER,
                new File(Environment.getExternalStorageDirectory(), "Box").getPath());
        return new BoxAndroidClient(new File(folder), preferences.getString(KEY_TOKEN, null));
    }

    /**
     * Box file ids are numbers and the URI has no path.
     */
    @Override
    public boolean accepts(Uri uri) {
        return StreamCacheClient.SCHEME.equals(uri.getScheme()) && !TextUtils.isEmpty(uri.getHost())
                && TextUtils.isDigitsOnly(uri.getHost()) && TextUtils.isEmpty(uri.getPath());
    }

    @Override
    public InputStream openStream(Context context, Uri uri) throws IOException {
        try {
            return getClient(context).getFilesManager()
                    .downloadFile(StreamCacheClient.convPath2MediaId(uri.toString()), null);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
