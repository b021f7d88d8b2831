// A stand-in for the Dropbox SDK v1 Android session, written from the app's calls: the account's sign-in; Dropbox's sign-in screen is not rebuilt.
package com.dropbox.client2.android;

import android.content.Context;

import java.util.UUID;

public class AndroidAuthSession {
    private String accessToken;
    private String grantedToken;

    /**
     * A session with the token of an earlier sign-in, or null.
     */
    public AndroidAuthSession(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Starts a sign-in. The stand-in grants it at once; finishAuthentication takes the new token.
     */
    public void startOAuth2Authentication(Context context) {
        grantedToken = UUID.randomUUID().toString();
    }

    /**
     * Whether a started sign-in was granted and is not yet finished.
     */
    public boolean authenticationSuccessful() {
        return grantedToken != null;
    }

    public void finishAuthentication() {
        if (grantedToken == null) {
            throw new IllegalStateException("no sign-in to finish");
        }
        accessToken = grantedToken;
        grantedToken = null;
    }

    public String getOAuth2AccessToken() {
        return accessToken;
    }

    public boolean isLinked() {
        return accessToken != null;
    }
}
