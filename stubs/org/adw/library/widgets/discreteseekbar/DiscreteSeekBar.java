// A stand-in for the DiscreteSeekBar widget (org.adw.library.widgets.discreteseekbar), written from the app's calls: a SeekBar that shows its transformed value above the thumb while dragged.
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class DiscreteSeekBar extends SeekBar {

    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }

    /**
     * All three methods are abstract here, so every transformer must implement each one; in the
     * library only transform is abstract, and transformToString defaults to String.valueOf while
     * useStringTransform defaults to false.
     */
    public static abstract class NumericTransformer {
        public abstract int transform(int value);

        public abstract String transformToString(int value);

        public abstract boolean useStringTransform();
    }

    private NumericTransformer numericTransformer;
    private boolean tracking;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DiscreteSeekBar(Context context) {
        this(context, null);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setOnProgressChangeListener(final OnProgressChangeListener listener) {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null) {
                    listener.onProgressChanged(DiscreteSeekBar.this, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                tracking = true;
                if (listener != null) {
                    listener.onStartTrackingTouch(DiscreteSeekBar.this);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                tracking = false;
                invalidate();
                if (listener != null) {
                    listener.onStopTrackingTouch(DiscreteSeekBar.this);
                }
            }
        });
    }

    public void setNumericTransformer(NumericTransformer transformer) {
        numericTransformer = transformer;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // While dragging, the value is drawn as plain white text at the top of the bar above the
        // thumb, where the library shows it in a floating marker bubble.
        if (tracking) {
            int value = getProgress();
            String text = numericTransformer == null ? String.valueOf(value)
                    : numericTransformer.useStringTransform() ? numericTransformer.transformToString(value)
                    : String.valueOf(numericTransformer.transform(value));
            float x = getPaddingLeft() - getThumbOffset() + (getThumb() != null ? getThumb().getBounds().centerX() : 0);
            canvas.drawText(text, x, textPaint.getTextSize(), textPaint);
        }
    }
}
