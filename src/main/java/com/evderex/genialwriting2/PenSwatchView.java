/*
 * Draws one swatch cell over its background: a one-based number at the top left, then a
 * rectangular border. The border is gray and 1 dp wide, or orange and 2 dp wide when the cell's id
 * equals the dialog's selectedIndex.
 */
package com.evderex.genialwriting2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

final class PenSwatchView extends View {

    final PenSettingsDialog dialog;

    public PenSwatchView(PenSettingsDialog dialog, Context context) {
        super(context);
        this.dialog = dialog;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.argb(200, 50, 50, 50));
        textPaint.setTextSize(26);
        // Position 0 is labelled 1. Text size and baseline are both 26 raw pixels, not scaled by
        // density, so the label sits just inside the top edge.
        String idStr = Integer.toString(getId() + 1, 10);
        canvas.drawText(idStr, 2, 26, textPaint);

        float borderWidth = UiHelper.dpToPxFloat(1);
        int borderColor = Color.GRAY;
        if (getId() == dialog.selectedIndex) {
            borderColor = UiHelper.colorOrange;
            borderWidth *= 2;
        }

        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(borderColor);
        textPaint.setStrokeWidth(borderWidth);
        // The right and bottom edges are pulled in by the border width, so a 100 px cell with a 2
        // px border is stroked to 98.
        float offsetX = this.getWidth() - borderWidth;
        float offsetY = this.getHeight() - borderWidth;
        canvas.drawRect(0, 0, offsetX, offsetY, textPaint);
    }
}
