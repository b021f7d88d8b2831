// A stand-in for the Live SDK's download (com.microsoft.live), written from the app's calls.
package com.microsoft.live;

import java.io.InputStream;

public class LiveDownloadOperation {
    private final InputStream stream;

    LiveDownloadOperation(InputStream stream) {
        this.stream = stream;
    }

    public InputStream getStream() {
        return stream;
    }
}
