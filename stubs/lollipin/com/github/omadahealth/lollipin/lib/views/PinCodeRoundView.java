// Stands in for the lollipin library (com.github.omadahealth.lollipin), which no registry here serves.
package com.github.omadahealth.lollipin.lib.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of pinLength dots. The first "filled" dots are dark and selected (isSelected() == true),
 * the rest are light outlines and not selected.
 */
public class PinCodeRoundView extends LinearLayout {
    private static final int DEFAULT_PIN_LENGTH = 4;
    private static final int FILLED_COLOR = Color.DKGRAY;
    private static final int EMPTY_COLOR = Color.LTGRAY;

    private int pinLength;
    private int filled;

    public PinCodeRoundView(Context context) {
        this(context, null);
    }

    public PinCodeRoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setPinLength(DEFAULT_PIN_LENGTH);
    }

    /** Rebuilds the row with the given number of dots, all empty. */
    public void setPinLength(int pinLength) {
        this.pinLength = Math.max(0, pinLength);
        removeAllViews();
        int size = dp(14);
        int margin = dp(8);
        for (int i = 0; i < this.pinLength; i++) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(margin, margin, margin, margin);
            addView(dot, lp);
        }
        refresh(0);
    }

    /** Marks the first "filled" dots as filled and the rest as empty. */
    public void refresh(int filled) {
        this.filled = Math.max(0, Math.min(filled, pinLength));
        for (int i = 0; i < getChildCount(); i++) {
            View dot = getChildAt(i);
            boolean on = i < this.filled;
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(on ? FILLED_COLOR : Color.TRANSPARENT);
            shape.setStroke(dp(2), on ? FILLED_COLOR : EMPTY_COLOR);
            dot.setBackground(shape);
            dot.setSelected(on);
        }
    }

    /** Number of dots currently filled. */
    public int getFilledCount() {
        return filled;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
