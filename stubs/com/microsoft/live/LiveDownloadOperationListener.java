// A stand-in for the Live SDK's download listener (com.microsoft.live), written from the app's calls.
package com.microsoft.live;

public interface LiveDownloadOperationListener {
    void onDownloadProgress(int totalBytes, int bytesRemaining, LiveDownloadOperation operation);

    void onDownloadFailed(LiveOperationException exception, LiveDownloadOperation operation);

    void onDownloadCompleted(LiveDownloadOperation operation);
}
