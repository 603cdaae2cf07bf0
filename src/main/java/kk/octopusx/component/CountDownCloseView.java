/*
 * Shows a countdown badge: a dark disc with a gray ring, a white arc for the remaining fraction
 * and the remaining seconds as text, replaced by an X once the countdown ends. Callers set the
 * duration in seconds with setTotalTime, optionally set a listener, then call start, which builds
 * a CountDownCloseTimer around this view. That timer writes progress and secondsLeft straight into
 * the package-private fields and calls markFinished at the end. Every state change is followed by
 * an invalidate posted through the shared main-looper Handler, so drawing reads the latest fields
 * on the UI thread.
 */
package kk.octopusx.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class CountDownCloseView extends View {

    private int fillColor = Color.parseColor("#000000");
    private int ringColor = Color.parseColor("#858585");
    private int progressColor = Color.parseColor("#ffffff");
    private int closeColor = Color.parseColor("#cdcdcd");
    /**
     * This width is used for both ring strokes and to inset the ring and the arc by half of it, so
     * the stroke stays inside the view.
     */
    private int ringStrokeWidth = 8;
    private int closeStrokeWidth = 6;

    private Paint paint = new Paint();
    private RectF arcBounds = new RectF();
    private Handler mainHandler;

    /**
     * The fraction of time left runs from 1 down toward 0 and sets the arc's sweep.
     */
    float progress = 1;
    int secondsLeft = 0;
    /**
     * The duration in seconds, read both by start and by the timer's progress calculation.
     */
    public int totalTime = 0;
    public CountDownTimer countDownTimer;
    /**
     * When true, onDraw draws the X instead of the ring and the number.
     */
    public boolean finished = false;

    public interface CountDownListener {
        void onCountDownFinished();
    }

    /**
     * May be null; the timer checks it before calling.
     */
    CountDownListener countDownListener;

    public CountDownCloseView(Context context) {
        super(context);
    }

    public CountDownCloseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CountDownCloseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The Handler is created on first use and then reused. It is bound to the main looper, so
     * posted invalidations run on the UI thread whichever thread posts them.
     */
    final Handler getMainHandler() {
        if(mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * The flag is set before the invalidate is posted, so the redraw sees it.
     */
    public final void markFinished() {
        finished = true;
        getMainHandler().post(new Runnable() {
            public final void run() {
                invalidate();
            }
        });
    }

    public float getProgress() {
        return progress;
    }

    final Rect drawingRect = new Rect();

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int translucentColor = Color.parseColor("#99000000"); // 60%
        canvas.drawColor(translucentColor);
        getDrawingRect(drawingRect);

        // The shorter side of the view sizes the circle, the text and the X.
        int width = drawingRect.height() > drawingRect.width() ? drawingRect.width() : drawingRect.height();

        if(finished) {
            int lineOffset = width / 5;

            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setColor(closeColor);
            paint.setStrokeWidth(closeStrokeWidth);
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
        else {
            // width / 2 is integer division before widening to float, so a 61-pixel side gives
            // radius 30.
            float radius = width / 2;

            // Fill
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setColor(fillColor);
            canvas.drawCircle(drawingRect.centerX(), drawingRect.centerY(), radius, paint);

            // Outer ring
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ringStrokeWidth);
            paint.setAntiAlias(true);
            paint.setColor(ringColor);
            // A stroke is centered on the circle's edge, so shrinking the radius by half the
            // stroke keeps the ring within the filled disc.
            canvas.drawCircle(drawingRect.centerX(), drawingRect.centerY(), radius - ringStrokeWidth / 2, paint);

            // progress
            paint.setColor(progressColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ringStrokeWidth);
            paint.setAntiAlias(true);
            paint.setStrokeCap(Paint.Cap.ROUND);
            arcBounds.set(drawingRect.left + ringStrokeWidth / 2,
                    drawingRect.top + ringStrokeWidth / 2,
                    drawingRect.right - ringStrokeWidth / 2,
                    drawingRect.bottom - ringStrokeWidth / 2);
            // Angles run clockwise from 3 o'clock, and start plus sweep is always 270. The arc
            // therefore always ends at 12 o'clock and shrinks from its start; for example,
            // progress 0.25 starts at 180 (9 o'clock) and sweeps 90.
            canvas.drawArc(arcBounds, 360 - progress * 360 + -90, progress * 360, false, paint);

            //text
            paint.setColor(progressColor);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setTextSize(width / 3);
            paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            paint.setTextAlign(Paint.Align.CENTER);

            // Hack to draw vertical center
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            // Subtracting the font's top and bottom offsets from the rect's edges centers the
            // glyph box vertically on the rect.
            int y = (int) (drawingRect.bottom + drawingRect.top - fontMetrics.bottom - fontMetrics.top) / 2;
            canvas.drawText("" + secondsLeft, drawingRect.centerX(), y, paint);
        }
    }

    public void setCountDownListener(CountDownListener listener) {
        countDownListener = listener;
    }

    public void setTotalTime(final int totalTime) {
        // The countdown text shows totalTime until the first tick arrives. This does not start any
        // timer; start() does.
        secondsLeft = totalTime;
        this.totalTime = totalTime;
        getMainHandler().post(new Runnable() {
            public final void run() {
                invalidate();
            }
        });
    }

    /**
     * Starts the countdown for totalTime seconds and keeps its timer in countDownTimer.
     */
    public void start() {
        // The long literal keeps the seconds-to-milliseconds multiplication in long arithmetic, so
        // it cannot overflow int. start reads totalTime, so setTotalTime must be called first.
        countDownTimer = new CountDownCloseTimer(this, totalTime * 1000L);
        countDownTimer.start();
    }
}
