// A stand-in for the Live SDK's request error (com.microsoft.live), written from the app's calls.
package com.microsoft.live;

public class LiveOperationException extends Exception {
    public LiveOperationException(String message) {
        super(message);
    }
}
