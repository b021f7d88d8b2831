package jp.co.melvovo.android.localplayer.service;

/**
 * Posted when an activity's connection to MediaPlayerService is made or lost.
 */
public class ServiceHandleEvent {

    public enum ConnectState {
        CONNECT, DISCONNECT
    }

    private final ConnectState connectState;

    public ServiceHandleEvent(ConnectState connectState) {
        this.connectState = connectState;
    }

    public ConnectState getConnectState() {
        return connectState;
    }
}
