package com.pelvivo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A device slot's image. The slot's box grows by a margin (getMarginLeft) and the row may take it
 * back from the box's width, so the image is drawn as a centred square of the box's base size.
 * Touches go to the listener.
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
            float side = Math.max(getWidth(), getHeight()) - marginLeft;
            float left = (getWidth() - side) / 2f;
            float top = (getHeight() - side) / 2f;
            canvas.drawBitmap(bitmap, null, new RectF(left, top, left + side, top + side), paint);
        }
    }
}
