/*
 * Subclass of NumberPicker that only passes both constructors through, so it behaves as the
 * platform picker.
 */
package com.pelvivo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * The light-mode picker.
 */
public class MyNumPicker extends NumberPicker {

    public MyNumPicker(Context context) {
        super(context);
    }

    public MyNumPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
