/*
 * Draws a pill-shaped on/off switch on a Canvas and toggles it each time a touch is lifted.
 * Measurement fixes the view size, and init derives from it the track paths and the two end
 * rectangles of the round thumb. onDraw then paints these shapes according to the checked and
 * enabled flags. setChecked, the touch handler and the optional animation all choose which
 * rectangle thumbRect points to, and checkedDirection decides which end counts as checked. With
 * animation on, a background thread slides the thumb while the animating flag makes onTouchEvent
 * refuse input.
 */
package com.pelvivo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.greendrivenew.R;

/**
 * Attributes come from the SwitchButton styleable; borderColor and offColor default to 0, which is
 * fully transparent.
 */
public class SwitchButton extends View {
    /**
     * 边线的颜色
     */
    private int borderColor;
    /**
     * 可移动按钮的颜色
     */
    private int thumbColor;
    /**
     * 关闭的颜色
     */
    private int offColor;
    /**
     * 打开的颜色
     */
    private int onColor;
    /**
     * 边线的宽度
     */
    private float borderWidth;
    /**
     * 选择监听器
     */
    private OnCheckedChangeListener checkedChangeListener;
    /**
     * One Paint is shared by every draw call, so its style and color are set again before each
     * shape; its stroke width stays at borderWidth.
     */
    private Paint paint;
    /**
     * 边线的路径
     */
    private Path borderPath;
    /**
     * 背景
     */
    private Path bgPath;
    /**
     * 滑块的当前位置矩形(即在左边时的位置，在右边时的位置)
     */
    private RectF thumbRect;
    /**
     * 滑块在左边时的位置
     */
    private RectF thumbLeftRect;
    /**
     * 滑块在右边时的位置
     */
    private RectF thumbRightRect;
    /**
     * 背景的左侧外切矩形
     */
    private RectF leftRect;
    /**
     * 背景的右侧外切矩形
     */
    private RectF rightRec;
    private String tagString = "SwitchButton";
    /**
     * 是否被选中
     */
    private boolean isChecked = false;
    /**
     * 是否带动画
     */
    private boolean animation = false;
    /**
     * 是否允许点击
     */
    private boolean enabled = true;
    /**
     * 动画是否在进行
     */
    private volatile boolean animating = false;
    /**
     * Radius of the track's end caps measured to the middle of the border stroke, set in init.
     */
    float borderRadius;
    /**
     * The thumb sits inside the border stroke; e.g. height 100 and border 4 give a thumb radius of
     * 46.
     */
    float thumbRadius;
    float density;
    int grayColor = Color.parseColor("#66686868");
    /**
     * 滑块的可以滑动的方向性
     */
    public final int CheckedDirectionLeft = 1;
    /**
     * With CheckedDirectionRight, checked puts the thumb on the right; any other value swaps the
     * two ends.
     */
    public final int CheckedDirectionRight = 2;
    /**
     * 开关打开时的动画方向
     */
    private int checkedDirection = CheckedDirectionRight;
    /**
     * Pixel size stored by onMeasure; every shape is built from it, so shapes exist only after the
     * first measurement.
     */
    private float width;
    private float height;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0);
        density = getResources().getDisplayMetrics().density;

        // Defaults are an opaque white thumb, an opaque
        // (40,171,225) on color, and a 2dp border.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwitchButton);
        borderColor = a.getColor(R.styleable.SwitchButton_borderColor, 0);
        thumbColor = a.getColor(R.styleable.SwitchButton_thumbColor, 0xffffffff);
        offColor = a.getColor(R.styleable.SwitchButton_offColor, 0);
        onColor = a.getColor(R.styleable.SwitchButton_onColor, Color.argb(0xff, 40, 171, 225));
        borderWidth = a.getDimension(R.styleable.SwitchButton_borderWidth, density * 2);
        // An XML checked value only takes visible effect when init picks the thumb end after
        // measurement.
        isChecked = a.getBoolean(R.styleable.SwitchButton_checked, false);
        a.recycle();

        paint = new Paint();
        paint.setAntiAlias(true);
        // The stroke width is set only once, here; the STROKE draws of the border and the thumb
        // outline use it, and FILL draws ignore it.
        paint.setStrokeWidth(borderWidth);
    }

    /**
     * Rebuilds every shape on each measure pass. Example with width 250, height 100 and border 4:
     * thumbRadius is 46 and borderRadius is 48. leftRect is (2,2,100,98) and rightRec is
     * (150,2,248,98). thumbLeftRect is (4,4,96,96) and thumbRightRect is (154,4,246,96).
     */
    private void init() {
        thumbRadius = this.height / 2 - borderWidth;
        borderRadius = this.height / 2 - borderWidth / 2;
        /**
         * 背景左边的外切矩形，为什么除以2,因为只画半圆，这样左边的矩形的右边就是背景的中点
         * 再加上一条线
         */
        leftRect = new RectF(borderWidth / 2, borderWidth / 2, borderRadius * 2 + borderWidth,
                height - borderWidth / 2);
        rightRec = new RectF(width - (borderRadius * 2) - borderWidth, borderWidth / 2,
                width - borderWidth / 2, height - borderWidth / 2);
        thumbLeftRect = new RectF(borderWidth, borderWidth, borderWidth + thumbRadius * 2,
                height - borderWidth);
        thumbRightRect = new RectF(width - thumbRadius * 2 - borderWidth, borderWidth, width
                - borderWidth, height - borderWidth);

        // Deriving thumbRect again here applies any state set before measurement, when the end
        // rectangles were still null.
        if (isChecked) {
            thumbRect = (checkedDirection == CheckedDirectionRight) ? thumbRightRect
                    : thumbLeftRect;
        } else {
            thumbRect = (checkedDirection == CheckedDirectionRight) ? thumbLeftRect
                    : thumbRightRect;
        }

        borderPath = new Path();
        bgPath = new Path();
        // Starts at the bottom of the left cap and sweeps 180 degrees up to the top, then runs
        // along the top edge and sweeps the right cap down; close() adds the bottom edge. Points
        // lie half a stroke inside the bounds so the stroke stays in view.
        borderPath.moveTo(borderWidth / 2 + borderRadius, height - borderWidth / 2);
        borderPath.arcTo(leftRect, 90, 180);
        borderPath.lineTo(width - (borderWidth / 2 + borderRadius), borderWidth / 2);

        borderPath.arcTo(rightRec, -90, 180);
        borderPath.close();
        // The fill uses the full height and caps of radius thumbRadius plus borderWidth, so it
        // reaches the view edges under the border.
        bgPath.moveTo(borderWidth + thumbRadius, height);
        bgPath.arcTo(new RectF(0, 0, borderWidth * 2 + thumbRadius * 2, height), 90, 180);
        bgPath.lineTo(width - (borderWidth + thumbRadius), 0);
        bgPath.arcTo(new RectF(width - thumbRadius * 2 - (borderWidth * 2), 0, width, height), -90,
                180);
        bgPath.close();
    }

    /**
     * 设置是否点中状态
     */
    public void setChecked(boolean checked) {
        // Moves the thumb at once, with no animation and no listener call. Before the first
        // measurement both end rectangles are null, so thumbRect stays null until init runs.
        this.isChecked = checked;

        if (isChecked) {
            thumbRect = (checkedDirection == CheckedDirectionRight) ? thumbRightRect
                    : thumbLeftRect;
        } else {
            thumbRect = (checkedDirection == CheckedDirectionRight) ? thumbLeftRect
                    : thumbRightRect;
        }
        invalidate();
    }

    public boolean isChecked() {
        return this.isChecked;
    }

    /**
     * 设置状态改变时是否用动画
     */
    public void setAnimation(boolean animation) {
        this.animation = animation;
    }

    /**
     * The local copy is what onTouchEvent and onDraw read; invalidate adds or removes the grey
     * veil.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.enabled = enabled;
        invalidate();
    }

    /**
     * Any mode other than EXACTLY, including AT_MOST, falls back to 250dp by 100dp, which is 500
     * by 200 pixels at density 2.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else {
            width = (int) (250 * density);
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else {
            height = (int) (100 * density);
        }
        setMeasuredDimension((int) width, (int) height);
        init();
    }

    /**
     * Paints in layers: the track in onColor when checked, or in offColor plus a border stroke
     * when unchecked. The thumb comes next and is outlined only when unchecked. When disabled, a
     * half-transparent grey fill is drawn last and covers the thumb too.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        if (isChecked) {
            paint.setStyle(Style.FILL);
            paint.setColor(onColor);
            canvas.drawPath(bgPath, paint);
        } else {
            paint.setStyle(Style.FILL);
            paint.setColor(offColor);
            canvas.drawPath(bgPath, paint);
            paint.setStyle(Style.STROKE);
            paint.setColor(borderColor);
            canvas.drawPath(borderPath, paint);
        }

        paint.setStyle(Style.FILL);
        paint.setColor(thumbColor);
        canvas.drawArc(thumbRect, 0, 360, false, paint);

        if (!isChecked) {
            paint.setStyle(Style.STROKE);
            paint.setColor(borderColor);
            canvas.drawOval(thumbRect, paint);
        }

        if (!enabled) {
            paint.setStyle(Style.FILL);
            paint.setColor(Color.argb(0x7f, 199, 203, 201));
            canvas.drawPath(bgPath, paint);
        }
        super.onDraw(canvas);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener checkedChangeListener) {
        this.checkedChangeListener = checkedChangeListener;
    }

    public static interface OnCheckedChangeListener {
        void onCheckedChanged(SwitchButton v, boolean isChecked);
    }

    /**
     * Returning true on ACTION_DOWN is what lets the view receive the later ACTION_UP; the toggle
     * happens on UP only, wherever the finger is lifted.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (animating || !enabled) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            isChecked = !isChecked;
            if (animation) {
                drawAnimation();
            } else {
                if (isChecked) {
                    thumbRect = (checkedDirection == CheckedDirectionRight) ? thumbRightRect
                            : thumbLeftRect;
                } else {
                    thumbRect = (checkedDirection == CheckedDirectionRight) ? thumbLeftRect
                            : thumbRightRect;
                }
                invalidate();
            }

            // The listener gets the new value at once, before any animation has finished.
            if (checkedChangeListener != null) {
                checkedChangeListener.onCheckedChanged(this, isChecked);
            }
        }
        // UP and all other actions still pass to View's default handling.
        return super.onTouchEvent(event);
    }

    /**
     * Runs after isChecked has already been flipped, and only switching on animates. A copy of
     * thumbLeftRect moves one pixel per step across the distance between the two end rectangles,
     * sleeping 300/distance ms per step: a distance of 150 means 150 steps of 2 ms. Switching off
     * jumps straight to the end rectangle.
     */
    private void drawAnimation() {

        animating = true;
        if (isChecked) {
            // A copy is moved so the stored end rectangles keep their positions.
            thumbRect = new RectF(thumbLeftRect.left, thumbLeftRect.top, thumbLeftRect.right,
                    thumbLeftRect.bottom);
            new Thread(new Runnable() {

                @Override
                public void run() {
                    for (int i = 0; i < thumbRightRect.left - thumbLeftRect.left; i++) {
                        Log.e(tagString, "i:" + i);
                        if (checkedDirection == CheckedDirectionRight) {
                            thumbRect.left += 1;
                            thumbRect.right += 1;
                        } else {
                            thumbRect.left -= 1;
                            thumbRect.right -= 1;
                        }
                        // postInvalidate is needed because this loop runs off the UI thread.
                        postInvalidate();
                        try {
                            // The cast truncates to whole milliseconds, so distances above 300
                            // pixels sleep 0 ms per step.
                            Thread.sleep((long) (300.0 / (thumbRightRect.left - thumbLeftRect.left)));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                    // touches are refused until the thumb has arrived
                    animating = false;
                }
            }).start();

        } else {
            thumbRect = (checkedDirection == CheckedDirectionRight) ? thumbLeftRect
                    : thumbRightRect;
            invalidate();
            animating = false;
        }
    }
}
