package com.calsanix.quavevia.ui.main;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.calsanix.quavevia.R;

/**
 * Circular countdown: a filled wedge for the phase inside a stroked outline of the same color.
 */
public class CountdownIndicator
        extends View {
    private final Paint fillPaint;
    private double phase;
    private final Paint strokePaint;
    private boolean reverse;

    public CountdownIndicator(Context paramContext) {
        this(paramContext, null);
    }

    public CountdownIndicator(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
        Resources.Theme localTheme = paramContext.getTheme();
        int[] arrayOfInt = R.styleable.CountdownIndicator;
        int i = 0;
        TypedArray localTypedArray = localTheme.obtainStyledAttributes(paramAttributeSet, arrayOfInt, 0, 0);
        // Default color if the attribute is absent or there are no styled attributes.
        int j = -2960686;
        if (localTypedArray != null) {
            int m = localTypedArray.getIndexCount();
            for (; i < m; i++) {
                int index = localTypedArray.getIndex(i);
                // attribute 0 is the indicator color
                if (index == 0) {
                    j = localTypedArray.getColor(index, -2960686);
                }
            }
            localTypedArray.recycle();
        }
        // Flag 1 turns on anti-aliasing for both paints.
        this.strokePaint = new Paint(1);
        this.strokePaint.setStrokeWidth(2.0F);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setColor(j);
        this.fillPaint = new Paint(1);
        // Fill starts with the stroke color; setColor later changes the fill only.
        this.fillPaint.setColor(this.strokePaint.getColor());
    }

    protected void onDraw(Canvas paramCanvas) {
        double d;
        if (this.reverse) {
            // Reverse draws the remaining fraction, so a phase of 0.25 shows a 270 degree wedge.
            d = 1.0D - this.phase;
        } else {
            d = this.phase;
        }
        // Phase 0.25 gives a 90 degree sweep starting at 180, ending at the top (270).
        float f = (float) (d * 360.0D);
        float f1 = 270.0F - f;
        // One pixel inset keeps the 2px stroke inside the view bounds.
        RectF localRectF = new RectF(1.0F, 1.0F, getWidth() - 1, getHeight() - 1);
        // The start reaches 360 only when the sweep is 0 or less, which occurs at phase 0, or at
        // phase 1 when reversed, so a full circle is filled instead of an empty arc.
        if (f1 < 360.0F) {
            paramCanvas.drawArc(localRectF, f1, f, true, this.fillPaint);
        } else {
            paramCanvas.drawOval(localRectF, this.fillPaint);
        }
        paramCanvas.drawOval(localRectF, this.strokePaint);
    }

    public void setColor(int paramInt) {
        this.fillPaint.setColor(paramInt);
    }

    /**
     * Expected between 0 and 1; triggers a redraw.
     */
    public void setPhase(double paramDouble) {
        this.phase = paramDouble;
        invalidate();
    }

    /**
     * Takes effect on the next draw; no redraw is requested here.
     */
    public void setReverse(boolean paramBoolean) {
        this.reverse = paramBoolean;
    }
}
