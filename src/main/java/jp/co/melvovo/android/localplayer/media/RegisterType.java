package jp.co.melvovo.android.localplayer.media;

/**
 * How tracks go into the play order or a playlist file: in place of its entries, at its end, or
 * (play order only) after the current track.
 */
public enum RegisterType {
    Replace, Add, Insert
}
