/*
 * Paints a 60% black backdrop and a centered X made of two round-capped diagonal strokes. The X is
 * scaled from the shorter side of the view, so its arms stay equal at any aspect ratio.
 */
package kk.octopusx.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class CloseView extends View {

    /**
     * The stroke width is in pixels and does not scale with the view size.
     */
    private int strokeWidth = 6;

    /**
     * One Paint is kept across draws, and onDraw sets every property it needs again before using
     * it.
     */
    private Paint paint = new Paint();

    final Rect drawingRect = new Rect();

    public CloseView(Context context) {
        super(context);
    }

    public CloseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CloseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int translucentColor = Color.parseColor("#99000000"); // 60%
        canvas.drawColor(translucentColor);

        getDrawingRect(drawingRect);

        // This is the shorter side of the drawing rect. Each arm reaches width / 5 from the center
        // along both axes, so a 100 by 60 view gives width 60, lineOffset 12 and an X spanning 24
        // by 24 pixels.
        int width = drawingRect.height() > drawingRect.width() ? drawingRect.width() : drawingRect.height();
        int lineOffset = width / 5;

        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#e6ffffff"));
        paint.setStrokeWidth(strokeWidth);
        // Round caps extend each stroke end past the computed endpoints by half the stroke width,
        // 3 pixels here.
        paint.setStrokeCap(Paint.Cap.ROUND);

        // Draw line 1
        canvas.drawLine(
                drawingRect.centerX() - lineOffset, drawingRect.centerY() - lineOffset,
                drawingRect.centerX() + lineOffset, drawingRect.centerY() + lineOffset,
                paint);

        // Draw line 2
        canvas.drawLine(
                drawingRect.centerX() - lineOffset, drawingRect.centerY() + lineOffset,
                drawingRect.centerX() + lineOffset, drawingRect.centerY() - lineOffset,
                paint);
    }
}
