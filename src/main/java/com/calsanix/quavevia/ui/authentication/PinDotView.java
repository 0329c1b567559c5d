/*
 * One digit cell of a PinEntryView: a TextView that also paints a filled accent bar, accentWidth
 * pixels tall in accentColor, along its bottom edge.
 */
package com.calsanix.quavevia.ui.authentication;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

class PinDotView extends TextView {
    final PinEntryView pinEntryView;
    private Paint paint = new Paint();

    public PinDotView(PinEntryView pinEntryView, Context context) {
        super(context, null, 0);
        this.pinEntryView = pinEntryView;
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(pinEntryView.accentColor);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bar shows on a selected cell, or on every cell when accentRequiresFocus is false;
        // e.g. height 48 and accentWidth 4 fill rows 44 to 48.
        if (this.isSelected() || !this.pinEntryView.accentRequiresFocus) {
            canvas.drawRect(0.0F, (float) (this.getHeight() - this.pinEntryView.accentWidth), (float) this.getWidth(), (float) this.getHeight(), this.paint);
        }

    }
}
