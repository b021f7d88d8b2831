// A stand-in for the Dropbox SDK v1 sign-in screen (com.dropbox.client2.android.AuthActivity): it shows nothing, grants the started sign-in a new token and closes, so the screen that started it resumes.
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

import java.util.UUID;

public class AuthActivity extends Activity {
    /** The token of the last granted sign-in, until the session finishes it. */
    static String result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        result = UUID.randomUUID().toString();
        finish();
    }
}
