/*
 * Draws the last audio capture: setCaptureData stores copies under the view's lock and onDraw
 * reads them under the same lock, so a capture arriving mid-draw waits for the draw to finish. The
 * FFT bytes are read in pairs as the two parts of each bin (bins = length / 2). These bins are
 * grouped into 32 bars, and each bar's height is the largest magnitude in its group divided by
 * 128, capped at full height.
 */
package jp.co.melvovo.android.localplayer.fragment.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The meter of the equalizer screen: the spectrum of the last capture as bars, with the waveform
 * drawn over it. Captures may come from any thread; update redraws on the UI thread.
 */
public class EqualizerMeterVisualizerView extends View {
    private static final int BARS = 32;
    private byte[] fft;
    private byte[] waveform;
    private final Paint barPaint = new Paint();
    private final Paint wavePaint = new Paint();

    public EqualizerMeterVisualizerView(Context context) {
        this(context, null);
    }

    public EqualizerMeterVisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setColor(0xFF4FC3F7);
        wavePaint.setColor(0xFFFFFFFF);
    }

    public synchronized void setCaptureData(byte[] fft, byte[] waveform, int samplingRate) {
        // Copying lets the caller reuse its capture buffer. A null clears that layer, so it is not
        // drawn.
        this.fft = fft != null ? fft.clone() : null;
        this.waveform = waveform != null ? waveform.clone() : null;
    }

    public void update() {
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (fft != null && fft.length >= 2) {
            int bins = fft.length / 2;
            float w = width / (float) BARS;
            for (int b = 0; b < BARS; b++) {
                float max = 0;
                // The upper bound is at least one past the start, so each bar reads one bin even
                // with fewer than 32 bins. With 8 bins, bar 3 runs from 3*8/32 = 0 to max(1, 1) =
                // 1 and reads bin 0, and bar 31 reads bin 7.
                for (int k = b * bins / BARS; k < Math.max((b + 1) * bins / BARS, b * bins / BARS + 1); k++) {
                    max = Math.max(max, (float) Math.hypot(fft[2 * k], fft[2 * k + 1]));
                }
                // Two signed bytes can give a magnitude of up to about 181, so any bin at 128 or
                // above fills the bar.
                float h = height * Math.min(1f, max / 128f);
                canvas.drawRect(b * w + 1, height - h, (b + 1) * w - 1, height, barPaint);
            }
        }
        if (waveform != null && waveform.length > 1) {
            // n samples make n - 1 line segments that span the whole width.
            float step = width / (float) (waveform.length - 1);
            for (int i = 0; i < waveform.length - 1; i++) {
                // Waveform bytes are unsigned 8-bit samples centred on 128.
                float y0 = height * (waveform[i] & 0xFF) / 256f;
                float y1 = height * (waveform[i + 1] & 0xFF) / 256f;
                canvas.drawLine(i * step, y0, (i + 1) * step, y1, wavePaint);
            }
        }
    }
}
