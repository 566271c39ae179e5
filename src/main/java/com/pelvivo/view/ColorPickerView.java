/*
 * Turns a touch into a colour. onSizeChanged fixes the centre and radius and builds the shaders
 * from them. onDraw paints a hue sweep under a white fade, plus a ring where the finger was.
 * onTouchEvent maps the touch's angle to hue and its distance from the centre to saturation, then
 * redraws. The mark and the reported colour come from the same clamped point, so they agree.
 */
package com.pelvivo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour wheel: hue around the wheel, saturation from white in the centre to full at the rim.
 * Reports the colour under the finger while it moves (onMoveColor) and when it lifts
 * (onColorChanged).
 */
public class ColorPickerView extends View {
    private Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float centerX, centerY, radius;
    /**
     * -1 means no touch yet, so onDraw skips the mark until the first touch.
     */
    private float markX = -1, markY = -1;
    private OnColorChangedListener listener;

    public ColorPickerView(Context context) {
        super(context);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorChangedListenner(OnColorChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
        // 90 percent of half the smaller side, e.g. 180 for a 400x500 view.
        radius = Math.min(w, h) / 2f * 0.9f;
        // At zero size the shaders are not built, and onDraw and onTouchEvent both bail out on the
        // same test.
        if (radius <= 0) {
            return;
        }
        // Clockwise from 3 o'clock, in the order of the HSV hue.
        int[] hues = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};
        huePaint.setShader(new SweepGradient(centerX, centerY, hues, null));
        // Opaque white at the centre fades to transparent at the rim, so over the hue sweep
        // saturation grows with distance, the rule onTouchEvent uses.
        whitePaint.setShader(new RadialGradient(centerX, centerY, radius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeWidth(3);
        markPaint.setColor(Color.BLACK);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (radius <= 0) {
            return;
        }
        canvas.drawCircle(centerX, centerY, radius, huePaint);
        canvas.drawCircle(centerX, centerY, radius, whitePaint);
        if (markX >= 0) {
            canvas.drawCircle(markX, markY, radius / 15, markPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (radius <= 0) {
            return false;
        }
        float dx = event.getX() - centerX;
        float dy = event.getY() - centerY;
        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        // The point is scaled along its own direction: with radius 100, a touch 300 px right of
        // centre lands at dx = 100, dy = 0, full saturation.
        if (distance > radius) {
            // Kept on the rim while the finger is outside the wheel.
            dx = dx * radius / distance;
            dy = dy * radius / distance;
            distance = radius;
        }
        markX = centerX + dx;
        markY = centerY + dy;
        // Screen y grows downward, so atan2 rises clockwise like the SweepGradient. Adding 360
        // before the modulo maps -90 (straight up) to 270; straight down gives 90, between yellow
        // and green.
        float hue = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
        // Saturation is distance/radius (0 at the centre, 1 on the rim) and value is fixed at 1,
        // so no dark colour can be picked.
        int color = Color.HSVToColor(new float[]{hue, distance / radius, 1f});
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        // Other actions, such as cancel, still move the mark but reach no callback.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (listener != null) {
                    listener.onMoveColor(r, g, b);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (listener != null) {
                    listener.onColorChanged(r, g, b);
                }
                break;
        }
        invalidate();
        // Returning true keeps the rest of the gesture's events coming to this view.
        return true;
    }

    /**
     * Both callbacks get 0..255 channel values. onMoveColor fires on down and on each move;
     * onColorChanged fires once on lift.
     */
    public interface OnColorChangedListener {
        void onMoveColor(int r, int g, int b);

        void onColorChanged(int r, int g, int b);
    }
}
