// A stand-in for the Dropbox SDK v1 Android session, written from the app's calls: the account's sign-in, granted by the stand-in AuthActivity; Dropbox's sign-in screen is not rebuilt.
package com.dropbox.client2.android;

import android.content.Context;
import android.content.Intent;

public class AndroidAuthSession {
    private String accessToken;

    /**
     * A session with the token of an earlier sign-in, or null.
     */
    public AndroidAuthSession(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Starts a sign-in: opens the sign-in screen, which grants it; finishAuthentication takes the
     * new token when the app is back.
     */
    public void startOAuth2Authentication(Context context) {
        AuthActivity.result = null;
        context.startActivity(new Intent(context, AuthActivity.class));
    }

    /**
     * Whether a started sign-in was granted and is not yet finished.
     */
    public boolean authenticationSuccessful() {
        return AuthActivity.result != null;
    }

    public void finishAuthentication() {
        if (AuthActivity.result == null) {
            throw new IllegalStateException("no sign-in to finish");
        }
        accessToken = AuthActivity.result;
        AuthActivity.result = null;
    }

    public String getOAuth2AccessToken() {
        return accessToken;
    }

    public boolean isLinked() {
        return accessToken != null;
    }
}
