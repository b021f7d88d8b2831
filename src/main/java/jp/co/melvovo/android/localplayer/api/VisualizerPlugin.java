package jp.co.melvovo.android.localplayer.api;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.melvovo.android.localplayer.util.FFTUtils.FftData;
import jp.co.melvovo.android.localplayer.util.FFTUtils.WaveformData;

/**
 * What the now-playing page shows behind its controls: it makes its own view, shows the album
 * art, and draws the player's visualizer captures while started.
 */
public interface VisualizerPlugin {

    View createView(LayoutInflater inflater, ViewGroup container);

    /** Draws the captures handed on from now on. */
    void start();

    /** Stops drawing; captures handed on meanwhile are dropped. */
    void stop();

    void updateFft(FftData data);

    void updateWaveform(WaveformData data);

    /** The resolved art URI of the current track; null or empty when it has none. */
    void setAlbumArt(String url);

    /** True while the page shows lyrics over the plugin's view. */
    void setLyricsMode(boolean lyricsMode);

    void onLongPress();
}
