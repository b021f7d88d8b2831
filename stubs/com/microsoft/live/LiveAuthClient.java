// A stand-in for the Live SDK's sign-in (com.microsoft.live): it answers CONNECTED with a session over the folder set in key.skydrive.folder.
package com.microsoft.live;

import android.app.Activity;
import android.content.Context;

public class LiveAuthClient {
    public static final String KEY_FOLDER = "key.skydrive.folder";
    private final Context context;

    public LiveAuthClient(Context context, String clientId) {
        this.context = context.getApplicationContext();
    }

    public void login(Activity activity, Iterable<String> scopes, LiveAuthListener listener) {
        initialize(scopes, listener);
    }

    public void initialize(Iterable<String> scopes, LiveAuthListener listener) {
        listener.onAuthComplete(LiveStatus.CONNECTED, new LiveConnectSession(context), null);
    }
}
