/*
 * Circular countdown view that fills a pie wedge in proportion to a phase value and outlines the
 * full circle. The outline color comes from the CountdownIndicator styled attribute, and the fill
 * starts with that color but can be changed on its own. Callers drive it by calling setPhase
 * repeatedly, which stores the value and schedules a redraw; setReverse flips whether the wedge
 * shows the phase or its remainder.
 */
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

public class CountdownIndicator
        extends View {
    private final Paint fillPaint;
    private double phase;
    private final Paint strokePaint;
    private boolean reverse;

    public CountdownIndicator(Context context) {
        this(context, null);
    }

    public CountdownIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources.Theme theme = context.getTheme();
        int[] styleable = R.styleable.CountdownIndicator;
        int i = 0;
        TypedArray typedArray = theme.obtainStyledAttributes(attrs, styleable, 0, 0);
        // Default color, kept when the attribute set is null or carries no color entry.
        int color = -2960686;
        if (typedArray != null) {
            int count = typedArray.getIndexCount();
            for (; i < count; i++) {
                int index = typedArray.getIndex(i);
                // attribute 0 is the indicator color
                if (index == 0) {
                    color = typedArray.getColor(index, -2960686);
                }
            }
            typedArray.recycle();
        }
        // Flag 1 is Paint.ANTI_ALIAS_FLAG, giving smooth circle edges.
        this.strokePaint = new Paint(1);
        this.strokePaint.setStrokeWidth(2.0F);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setColor(color);
        this.fillPaint = new Paint(1);
        this.fillPaint.setColor(this.strokePaint.getColor());
    }

    protected void onDraw(Canvas canvas) {
        double fraction;
        if (this.reverse) {
            fraction = 1.0D - this.phase;
        } else {
            fraction = this.phase;
        }
        // Android arc angles run clockwise from three o'clock, so 270 is twelve o'clock; with
        // phase 0.25 unreversed, sweep is 90 and start is 180, so the wedge runs from nine o'clock
        // up to twelve.
        float sweepAngle = (float) (fraction * 360.0D);
        float startAngle = 270.0F - sweepAngle;
        // Inset by 1 pixel because the 2-pixel stroke is centred on the path, which keeps its
        // outer half inside the view.
        RectF bounds = new RectF(1.0F, 1.0F, getWidth() - 1, getHeight() - 1);
        // Start reaches 360 only when sweep is -90 or less, meaning fraction is -0.25 or less; the
        // whole circle is filled then.
        if (startAngle < 360.0F) {
            canvas.drawArc(bounds, startAngle, sweepAngle, true, this.fillPaint);
        } else {
            canvas.drawOval(bounds, this.fillPaint);
        }
        canvas.drawOval(bounds, this.strokePaint);
    }

    /**
     * Only the fill changes; the outline keeps the attribute color.
     */
    public void setColor(int color) {
        this.fillPaint.setColor(color);
    }

    public void setPhase(double phase) {
        this.phase = phase;
        invalidate();
    }

    /**
     * Applied on the next draw, such as the one that setPhase triggers.
     */
    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }
}
