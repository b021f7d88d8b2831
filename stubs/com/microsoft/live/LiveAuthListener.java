// A stand-in for the Live SDK's sign-in listener (com.microsoft.live), written from the app's calls.
package com.microsoft.live;

public interface LiveAuthListener {
    void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState);

    void onAuthError(LiveAuthException exception, Object userState);
}
