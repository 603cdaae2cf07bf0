/*
 * Draws a 60% black backdrop over the whole view and centers the bold label "Visit website" on it
 * in 80% white, sizing the text from the view height.
 */
package kk.octopusx.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class BlackTipView extends View {

    /**
     * Reused by every onDraw call and refilled by getDrawingRect, so drawing needs no new Rect for
     * the bounds.
     */
    final Rect drawingRect = new Rect();

    public BlackTipView(Context context) {
        super(context);
    }

    public BlackTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlackTipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int translucentColor = Color.parseColor("#99000000"); // 60%
        canvas.drawColor(translucentColor);

        getDrawingRect(drawingRect);

        int width = drawingRect.width();
        int height = drawingRect.height();

        Paint textPaint = new Paint();
        int textColor = Color.parseColor("#ccffffff"); // 80%
        textPaint.setColor(textColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        // The text size is half the view height in whole pixels; for example, an 81-pixel-tall
        // view gets size 40.
        textPaint.setTextSize(height / 2);
        textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        textPaint.setTextAlign(Paint.Align.CENTER);

        // Hack to draw vertical center
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // FontMetrics top is negative and bottom is positive relative to the baseline, so this
        // baseline puts the middle of the glyph box at the middle of the rect; for example, rect
        // top 0, bottom 100, metrics top -50 and bottom 12 give (100 - 12 + 50) / 2 = 69.
        int y = (int) (drawingRect.bottom + drawingRect.top - fontMetrics.bottom - fontMetrics.top) / 2;
        canvas.drawText("Visit website", drawingRect.centerX(), y, textPaint);
    }
}
