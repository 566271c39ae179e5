/*
 * Draws a round battery gauge: a thick ring, a filled disc inside it, a label near the top, and
 * tick marks that sweep clockwise from twelve o'clock in proportion to the charge. The constructor
 * reads colours and sizes from XML attributes and builds the label list. onMeasure fixes width and
 * height, and init then derives the ring and tick geometry from the width. updateBattery and
 * setLowPower only change state and call invalidate, so onDraw picks up the change on the next
 * frame.
 */
package com.pelvivo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.greendrivenew.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 电池仪表
 */
public class BatteryView extends View {
    private float innerStrokeRoundWidth;
    private float outerStrokeRoundWidth;
    private float pointViewRadius = 11;
    private int centerFullRoundColor;
    private int innerStrokeRoundColor;
    private int outerStrokeRoundColor;
    private RectF outerRect;
    private float centerFullRoundRadius;
    private Paint paint;
    private int progressColor;
    private int lowPowerColor = Color.rgb(255, 95, 32);
    private float width;
    private float height;
    private float scalWidth;
    private float scalLenth = 20;
    /**
     * Number of tick slots around the full circle. onDraw steps 360/scalNums degrees with integer
     * division, so 180 gives 2 degrees per tick.
     */
    private int scalNums=180;
    private List<String> strArray;
    private int textColor;
    /**
     * Charge stored as degrees of sweep, not percent, because updateBattery stores
     * percent*360/100. So 0 draws no ticks and 360 draws the full circle.
     */
    private int batteryValue=0;
    /**
     * Field initializers run after View's constructor, so resources are available here. Sizes
     * given in dp, such as the 250 fallback and the text size, are multiplied by this factor.
     */
    private float density = getResources().getDisplayMetrics().density;
    public BatteryView(Context context) {
        this(context, null);
    }
    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.BatteryView);
        centerFullRoundColor = array.getColor(R.styleable.BatteryView_centerFullRoundColor, 0xffffffff);
        innerStrokeRoundColor = array.getColor(R.styleable.BatteryView_innerStrokeRoundColor, Color.argb(255, 204, 171, 156));
        outerStrokeRoundColor = array.getColor(R.styleable.BatteryView_outerStrokeRoundColor, Color.argb(255, 140, 116, 104));
        progressColor = array.getColor(R.styleable.BatteryView_progressColor, 0xffffffff);
        // These attribute sizes only last until the first measure, because init overwrites both
        // stroke widths and the centre radius from the measured width.
        innerStrokeRoundWidth = array.getDimension(R.styleable.BatteryView_innerStrokeRoundWidth, 7) * density;
        outerStrokeRoundWidth = array.getDimension(R.styleable.BatteryView_innerStrokeRoundWidth, 10) * density;
        centerFullRoundRadius = array.getDimension(R.styleable.BatteryView_centerFullRoundRadius, 64) * density;
        array.recycle();
        
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(13 * density);
        paint.setTypeface(Typeface.DEFAULT);
        textColor = getResources().getColor(R.color.item_black);
        // Holds 180 entries: the label at index 0, then 4, 8 and so on up to 179*4 = 716. onDraw
        // reads only index 0.
        strArray=new ArrayList<String>();
        strArray.add("About");
        for (int i = 1; i < scalNums; i++) {
            strArray.add((i*4)+"");
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        if (specWidthMode == MeasureSpec.EXACTLY) {
            // 父控件传过来的宽度和高度
            width = specWidthSize;
        } else {
            // AT_MOST and UNSPECIFIED both fall back to 250dp, for example 750 px at density 3,
            // whatever limit the parent passed.
            width = (int)(250 * density);
        }
        if (specHeightMode == MeasureSpec.EXACTLY) {
            height = specHeightSize;
        } else {
            height = (int)(250 * density);
        }
        setMeasuredDimension((int) width, (int) height);
        // init must run after width and height are set, since all geometry below is derived from
        // them.
        init();
    }
    /**
     * Example with width and height 500: centre radius 110, outer stroke 20, tick length 40, point
     * radius 22, inner stroke 14, outerRect (22, 22, 478, 478).
     */
    private void init(){
        centerFullRoundRadius=(float) ((width/2)*0.44);
        outerStrokeRoundWidth=width/25;
        scalLenth=outerStrokeRoundWidth*2;
        scalWidth=1*density;
        pointViewRadius=(float) (outerStrokeRoundWidth*1.1);
        innerStrokeRoundWidth=(float) (outerStrokeRoundWidth*0.7);
        float x=pointViewRadius;
        float y=pointViewRadius;
        outerRect = new RectF(x,y, width-x, height-y);
    }
    /**
     * These setters neither invalidate nor survive the next measure, because onMeasure calls init,
     * which recomputes these four values from width.
     */
    public float getInnerStrokeRoundWidth() {
        return innerStrokeRoundWidth;
    }
    public void setInnerStrokeRoundWidth(float innerStrokeRoundWidth) {
        this.innerStrokeRoundWidth = innerStrokeRoundWidth;
    }
    public float getOuterStrokeRoundWidth() {
        return outerStrokeRoundWidth;
    }
    public void setOuterStrokeRoundWidth(float outerStrokeRoundWidth) {
        this.outerStrokeRoundWidth = outerStrokeRoundWidth;
    }
    public float getCenterFullRoundRadius() {
        return centerFullRoundRadius;
    }
    public void setCenterFullRoundRadius(float centerFullRoundRadius) {
        this.centerFullRoundRadius = centerFullRoundRadius;
    }
    public float getPointViewRadius() {
        return pointViewRadius;
    }
    public void setPointViewRadius(float pointViewRadius) {
        this.pointViewRadius = pointViewRadius;
    }
    /**
     * This redraws with new geometry but does not change the measured size, and the next onMeasure
     * overwrites width again.
     */
    public void setWidth(float width){
        this.width=width;
        init();
        invalidate();
    }
    public void setHeight(float height){
        this.height=height;
        init();
        invalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getResources().getColor(R.color.item_black));
        paint.setStrokeWidth(outerStrokeRoundWidth*3/2);
        // With width 500, the ring is centred at radius 230 with a stroke of 30, so it covers
        // radii 215 to 245. The filled disc drawn next has radius 220.
        canvas.drawCircle(width / 2, height / 2, width/2-outerStrokeRoundWidth, paint);
        paint.setColor(innerStrokeRoundColor);
        paint.setColor(getResources().getColor(R.color.item_gray));
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(innerStrokeRoundWidth);
        canvas.drawCircle(width / 2, height / 2, width/2-outerStrokeRoundWidth*3/2, paint);
        
        float textWidth=paint.measureText(strArray.get(0));
        
        paint.setColor(textColor);
        // The x offset centres the label, shifted left by half an outer stroke. Example with
        // density 2 and width 500: y = 22 + 10 + 40 + 28 = 100.
        canvas.drawText(strArray.get(0), width / 2-outerStrokeRoundWidth/2-textWidth/2, pointViewRadius+outerStrokeRoundWidth/2+scalLenth+(14*density)/2+(14*density)/2, paint);
       
        float centerX=width/2;
        float centerY=outerStrokeRoundWidth/2;
        float centerX1=width/2;
        float centerY1=pointViewRadius*2/3+scalLenth;
        // Both radii are measured from the view centre. A tick runs from radius height/2 - outer/2
        // to height/2 - pointViewRadius*2/3 - scalLenth, for example 240 to about 195 at size 500.
        float radiusA=height/2-centerY;
        float radiusB=height/2-centerY1;
        paint.setStrokeWidth(outerStrokeRoundWidth/5);
        if(batteryValue>0){
            float stopXA=0;
            float stopYA=0;
            float stopYB=0;
            float stopXB=0;
            // drawLine runs on every pass. Passes beyond batteryValue keep the last computed end
            // points, so they redraw that same tick rather than new ones.
            for (int i = 0; i < scalNums; i++) {
                int startA=360/scalNums*i;
                // The four branches give the same point, (r·sin a, r - r·cos a) from the top,
                // clockwise. Each branch only rewrites it with the angle shifted into its
                // quadrant. An angle of exactly 90 takes the first branch.
                if(startA<=90&&startA<=batteryValue){
//第一象限
                    float angle=360/scalNums*i;
                    stopXA=mSin(angle)*radiusA;
                    stopYA=radiusA-mCos(angle)*radiusA;
                    stopXB=mSin(angle)*radiusB;
                    stopYB=radiusB-(radiusB*mCos(angle));
                }else if(startA>90&&startA<=180&&startA<=batteryValue){
//第二象限
                    float angle=360/scalNums*i-90;
                    stopXA=radiusA*mCos(angle);
                    stopYA=(radiusA*mSin(angle))+radiusA;
                    stopXB=radiusB*mCos(angle);
                    stopYB=(radiusB*mSin(angle))+radiusB;
                }else if(startA>180&&startA<=270&&startA<=batteryValue){
//第三象限
                    float angle=360/scalNums*i-180;
                    stopXA=-(radiusA*mSin(angle));
                    stopYA=radiusA*mCos(angle)+radiusA;
                    stopXB=-(radiusB*mSin(angle));
                    stopYB=radiusB*mCos(angle)+radiusB;
                }else if(startA>270&&startA<=batteryValue){
//第四象限
                    float angle=360/scalNums*i-270;
                    stopXA=-(radiusA*mCos(angle));
                    stopYA=radiusA-radiusA*mSin(angle);
                    stopXB=-(radiusB*mCos(angle));
                    stopYB=radiusB-radiusB*mSin(angle);
                }
                // Any progressColor other than lowPowerColor draws ticks in the item_blue resource
                // colour, so a colour set from XML is not used here.
                paint.setColor(progressColor == lowPowerColor ? lowPowerColor : getResources().getColor(R.color.item_blue));
                canvas.drawLine(centerX+stopXA, centerY+stopYA, centerX1 +stopXB, centerY1+stopYB, paint);
                paint.setColor(textColor);
            }
        }

        super.onDraw(canvas);
    }
    /**
     * Sine and cosine of an angle in degrees.
     */
    private float mSin(float val){
        // Converts degrees to radians first; for example, 90 gives PI/2 and a sine of 1.
        return (float) Math.sin(val * Math.PI / 180);
    }
    private float mCos(float val){
        return (float) Math.cos(val * Math.PI / 180);
    }

    public void updateBattery(int batteryValue) {
         // Integer maths: 50 gives 180, a half circle of 91 ticks, and 33 gives 118, which covers
         // ticks 0 to 118. Values over 100 still draw at most the full 180 ticks.
         this.batteryValue = batteryValue*360/100;
         invalidate();		
    }
    public void setLowPower(boolean isLowPower)
    {
        // Clearing low power sets white. Since that is not lowPowerColor, onDraw then uses the
        // item_blue colour.
        if (isLowPower) {
            progressColor = lowPowerColor;
        } else {
            progressColor = 0xffffffff;
        }
        invalidate();
    }
}
