package jp.co.melvovo.android.localplayer.core.view;

/**
 * Which way a list was last scrolled when a touch ended.
 */
public enum ScrollState {
    STOP, UP, DOWN
}
