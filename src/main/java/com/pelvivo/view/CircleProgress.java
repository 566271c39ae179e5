/*
 * Draws a progress dial in onDraw from the colour, width, scale and value fields. Each setter
 * stores its field and calls invalidate, so the next draw uses the new value. All setters but
 * setValue return this, so those calls can be chained.
 */
package com.pelvivo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled circle, a ring whose arc shows the value (0..100 percent) from 12 o'clock
 * clockwise, and the percent text in the middle.
 */
public class CircleProgress extends View {
    private int textColor = Color.BLACK;
    private int circleBackground = Color.LTGRAY;
    private int ringColor = Color.GRAY;
    private int arcColor = Color.GREEN;
    /**
     * Ring stroke width in pixels. Half of it is taken off the radius so the stroke stays inside
     * the scaled circle.
     */
    private int progressWidth = 20;
    private float paddingScale = 0.8f;
    private int value = 0;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleProgress(Context context) {
        super(context);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleProgress setTextColor(int color) {
        textColor = color;
        invalidate();
        return this;
    }

    public CircleProgress setCircleBackgroud(int color) {
        circleBackground = color;
        invalidate();
        return this;
    }

    /** colour of the ring's arc up to the value: the screens pass their progressColor here */
    public CircleProgress setPreProgress(int color) {
        arcColor = color;
        invalidate();
        return this;
    }

    /** colour of the ring's part not yet reached */
    public CircleProgress setProgress(int color) {
        ringColor = color;
        invalidate();
        return this;
    }

    public CircleProgress setProdressWidth(int width) {
        progressWidth = width;
        invalidate();
        return this;
    }

    /** the ring's radius as a share of half the view's smaller side */
    public CircleProgress setPaddingscale(float scale) {
        paddingScale = scale;
        invalidate();
        return this;
    }

    public void setValue(int value) {
        // Clamped to 0..100, so setValue(150) draws 100% and setValue(-5) draws 0%.
        this.value = Math.max(0, Math.min(100, value));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // For a 200x300 view with the defaults: min(100, 150) * 0.8 - 10 = 70, so the 20-pixel
        // ring spans radii 60 to 80.
        float radius = Math.min(cx, cy) * paddingScale - progressWidth / 2f;
        // A view too small for the ring, or not yet laid out, draws nothing.
        if (radius <= 0) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(circleBackground);
        canvas.drawCircle(cx, cy, radius, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(progressWidth);
        paint.setColor(ringColor);
        // The full ring goes down in ringColor first and the arc is painted over it, so only the
        // unreached part keeps ringColor.
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(arcColor);
        // Starts at -90 degrees (12 o'clock) and sweeps value * 3.6 degrees clockwise, e.g. 25
        // gives 90 degrees.
        canvas.drawArc(new RectF(cx - radius, cy - radius, cx + radius, cy + radius), -90, value * 360 / 100f, false, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        paint.setTextSize(radius / 2);
        paint.setTextAlign(Paint.Align.CENTER);
        // Shifting the baseline by half of descent plus ascent centres the text's height on cy
        // instead of sitting the text on it.
        canvas.drawText(value + "%", cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
