/*
 * Shows the current album art through the shared ImageLoader and draws spectrum bars from each FFT
 * capture handed to updateFft. createView must run first, because it sets both view fields; until
 * then every setter and update call does nothing. The start and stop calls decide whether captures
 * are drawn, and a long press hides or shows the bars. Once hidden, the bars skip captures until
 * they are shown again.
 */
package jp.co.melvovo.android.localplayer.plugin.visualizer.appdefault;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import jp.co.melvovo.android.localplayer.api.VisualizerPlugin;
import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.util.FFTUtils.FftData;
import jp.co.melvovo.android.localplayer.util.FFTUtils.WaveformData;

/**
 * The app's own visualizer: the album art with spectrum bars over its lower part. A long press
 * hides or shows the bars; in lyrics mode the art is dimmed so the lyrics stay readable.
 */
public class DefaultVisualizerPlugin implements VisualizerPlugin {
    /**
     * Loaded images are kept in the memory cache. An empty URI or a failed load shows the
     * unknown-art drawable instead.
     */
    private final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).showImageForEmptyUri(R.drawable.albumart_mp_unknown)
            .showImageOnFail(R.drawable.albumart_mp_unknown).build();
    private ImageView albumArtView;
    private BarVisualizationView barView;
    /**
     * Set by start and cleared by stop; it starts out false, so no bars are drawn before start.
     */
    private boolean started;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.visualizer_default, container, false);
        albumArtView = (ImageView) view.findViewById(R.id.imageVisualizerArt);
        barView = (BarVisualizationView) view.findViewById(R.id.viewVisualizerBars);
        return view;
    }

    @Override
    public void start() {
        started = true;
    }

    @Override
    public void stop() {
        started = false;
    }

    @Override
    public void updateFft(FftData data) {
        // A capture is dropped while stopped, before createView, or while the bars are GONE, so an
        // invisible view does no drawing work.
        if (started && barView != null && barView.getVisibility() == View.VISIBLE) {
            barView.update(data, null);
        }
    }

    /** The bars are drawn from the FFT alone. */
    @Override
    public void updateWaveform(WaveformData data) {
    }

    @Override
    public void setAlbumArt(String url) {
        if (albumArtView != null) {
            ImageLoader.getInstance().displayImage(url, albumArtView, displayOptions);
        }
    }

    @Override
    public void setLyricsMode(boolean lyricsMode) {
        if (albumArtView != null) {
            // An alpha of 0.3 dims the art behind the lyrics, and 1 restores it.
            albumArtView.setAlpha(lyricsMode ? 0.3f : 1f);
        }
    }

    @Override
    public void onLongPress() {
        if (barView != null) {
            // This toggles between VISIBLE and GONE. While the bars are GONE, updateFft also skips
            // them and they take no layout space.
            barView.setVisibility(barView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }
}
