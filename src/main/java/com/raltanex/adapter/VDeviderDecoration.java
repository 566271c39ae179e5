/*
 * Draws a solid horizontal divider of fixed height and color under RecyclerView rows:
 * getItemOffsets reserves dividerHeight pixels below each child, and onDraw paints that gap
 * between the parent's left and right padding.
 */
package com.raltanex.adapter;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class VDeviderDecoration extends RecyclerView.ItemDecoration {

private Paint dividerPaint;
private  int dividerHeight;

public  VDeviderDecoration(int dividerHeight,int color){
        dividerPaint=new Paint();
        dividerPaint.setColor(color);
        this.dividerHeight=dividerHeight;
        }

@Override
public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Applies to every item, so space is also reserved below the last row, where onDraw paints
        // nothing.
        outRect.bottom=dividerHeight;
        }

@Override
public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int count=parent.getChildCount();
        int left=parent.getPaddingLeft();
        int right=parent.getWidth()-parent.getPaddingRight();
        // no divider after the last child
        for(int i=0;i<count-1;i++)
        {
                View view=parent.getChildAt(i);
                int top=view.getBottom();
                // Example: a child whose bottom is at 120 with dividerHeight 2 gets a rectangle
                // from 120 to 122.
                int bottom=top+dividerHeight;
                c.drawRect(left,top,right,bottom,dividerPaint);
            }
        }
}
