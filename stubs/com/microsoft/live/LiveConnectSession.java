// A stand-in for the Live SDK's session (com.microsoft.live): on each request it reads the folder on this machine that stands for the drive.
package com.microsoft.live;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.UUID;

public class LiveConnectSession {
    private final Context context;
    private final String accessToken = UUID.randomUUID().toString();

    LiveConnectSession(Context context) {
        this.context = context;
    }

    /** The folder that key.skydrive.folder names now. */
    File root() {
        return new File(PreferenceManager.getDefaultSharedPreferences(context).getString(
                LiveAuthClient.KEY_FOLDER, new File(Environment.getExternalStorageDirectory(), "OneDrive").getPath()));
    }

    public String getAccessToken() {
        return accessToken;
    }
}
