package jp.co.melvovo.android.localplayer.fragment.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import jp.co.melvovo.android.localplayer.util.FFTUtils.FftData;
import jp.co.melvovo.android.localplayer.util.FFTUtils.WaveformData;

/**
 * A small level indicator of the playing track: a few bars, each the loudness of one part of the
 * spectrum.
 */
public class BarVisualizationView extends View {
    private static final int BARS = 4;
    private final float[] levels = new float[BARS];
    private final Paint paint = new Paint();

    public BarVisualizationView(Context context) {
        this(context, null);
    }

    public BarVisualizationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFFFFFFF);
    }

    /**
     * Takes the levels from the FFT capture (the waveform is not used) and redraws.
     */
    public void update(FftData fft, WaveformData waveform) {
        if (fft != null && fft.bytes != null) {
            int bins = fft.bytes.length / 2;
            for (int b = 0; b < BARS; b++) {
                float max = 0;
                for (int k = b * bins / BARS; k < (b + 1) * bins / BARS; k++) {
                    max = Math.max(max, (float) Math.hypot(fft.bytes[2 * k], fft.bytes[2 * k + 1]));
                }
                levels[b] = Math.min(1f, max / 128f);
            }
        }
        postInvalidate();
    }

    public void refresh() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() / (float) BARS;
        for (int b = 0; b < BARS; b++) {
            float h = getHeight() * levels[b];
            canvas.drawRect(b * w + 1, getHeight() - h, (b + 1) * w - 1, getHeight(), paint);
        }
    }
}
