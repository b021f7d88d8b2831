// A stand-in for the Live SDK's sign-in status (com.microsoft.live), written from the app's calls.
package com.microsoft.live;

public enum LiveStatus {
    UNKNOWN, CONNECTED, NOT_CONNECTED
}
