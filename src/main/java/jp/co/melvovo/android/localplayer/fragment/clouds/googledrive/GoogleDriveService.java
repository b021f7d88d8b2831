/*
 * Connects the app to Google Drive through the Drive v2 client and serves Drive files as streams.
 * isConnected only checks that an account name is stored. getDrive builds a new client on each
 * call, pointed at the root URL from the preferences. getStreamUri, accepts and openStream make a
 * round trip: a file id becomes a stream URI, accepts knows that URI by its scheme and host, and
 * openStream takes the id back from the last path segment to download the content.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.googledrive;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;

import java.io.IOException;
import java.io.InputStream;

import jp.co.melvovo.android.localplayer.net.StreamCacheClient;
import jp.co.melvovo.android.localplayer.net.StreamSource;

/**
 * The app's Google Drive account and its Drive v2 client. The sign-in keeps the account in the
 * preferences; the client's root URL is a setting. Its stream URIs are
 * stream://googledrive/&lt;file id&gt;.
 */
public class GoogleDriveService implements StreamSource {
    static final String KEY_ACCOUNT = "key.googledrive.account";
    static final String KEY_URL = "key.googledrive.url";
    static final String DEFAULT_URL = "http://127.0.0.1:8090/";
    static final String HOST = "googledrive";

    public boolean isConnected(Context context) {
        // An empty stored name counts as signed out, the same as none.
        return !TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_ACCOUNT, null));
    }

    public Drive getDrive(Context context) {
        // The default is used only when no URL setting is stored.
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_URL, DEFAULT_URL);
        return new Drive.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(), null)
                .setRootUrl(url).setApplicationName(context.getPackageName()).build();
    }

    public static String getStreamUri(String fileId) {
        return StreamCacheClient.STREAM_URL_PREFIX + HOST + "/" + fileId;
    }

    @Override
    public boolean accepts(Uri uri) {
        // Only the scheme and host are checked; the path is not.
        return StreamCacheClient.SCHEME.equals(uri.getScheme()) && HOST.equals(uri.getHost());
    }

    @Override
    public InputStream openStream(Context context, Uri uri) throws IOException {
        return getDrive(context).files().get(uri.getLastPathSegment()).executeMediaAsInputStream();
    }
}
