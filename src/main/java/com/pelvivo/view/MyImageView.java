package com.pelvivo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A device slot's image, drawn inset by a margin on each side; the slot's box grows by that
 * margin (getMarginLeft), so the image keeps the box's base size. Touches go to the listener.
 */
public class MyImageView extends View {
    private Bitmap bitmap;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private int marginLeft = (int) (10 * getResources().getDisplayMetrics().density);

    public MyImageView(Context context) {
        super(context);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public void setImage(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            float half = marginLeft / 2f;
            canvas.drawBitmap(bitmap, null, new RectF(half, half, getWidth() - half, getHeight() - half), paint);
        }
    }
}
