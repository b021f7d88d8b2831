// A stand-in for the Live SDK's session (com.microsoft.live): it holds the folder on this machine that stands for the drive.
package com.microsoft.live;

import java.io.File;
import java.util.UUID;

public class LiveConnectSession {
    final File root;
    private final String accessToken = UUID.randomUUID().toString();

    LiveConnectSession(File root) {
        this.root = root;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
