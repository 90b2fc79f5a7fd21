// Stands in for the lollipin library (com.github.omadahealth.lollipin), which no registry here serves.
package com.github.omadahealth.lollipin.lib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.github.omadahealth.lollipin.lib.enums.KeyboardButtonEnum;
import com.github.omadahealth.lollipin.lib.interfaces.KeyboardButtonClickedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A numeric keypad: rows 1-2-3, 4-5-6, 7-8-9, then Clear and 0. Each key's text is its digit
 * ("Clear" for the clear key) and its content description is "0".."9" or "clear".
 */
public class KeyboardView extends LinearLayout implements View.OnClickListener {
    private static final KeyboardButtonEnum[][] ROWS = {
        {KeyboardButtonEnum.BUTTON_1, KeyboardButtonEnum.BUTTON_2, KeyboardButtonEnum.BUTTON_3},
        {KeyboardButtonEnum.BUTTON_4, KeyboardButtonEnum.BUTTON_5, KeyboardButtonEnum.BUTTON_6},
        {KeyboardButtonEnum.BUTTON_7, KeyboardButtonEnum.BUTTON_8, KeyboardButtonEnum.BUTTON_9},
        {KeyboardButtonEnum.BUTTON_CLEAR, KeyboardButtonEnum.BUTTON_0},
    };

    private final List<Button> buttons = new ArrayList<Button>();
    private KeyboardButtonClickedListener listener;

    public KeyboardView(Context context) {
        this(context, null);
    }

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        for (KeyboardButtonEnum[] row : ROWS) {
            LinearLayout rowLayout = new LinearLayout(context);
            rowLayout.setOrientation(HORIZONTAL);
            rowLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            for (KeyboardButtonEnum key : row) {
                rowLayout.addView(createButton(context, key),
                        new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            }
            addView(rowLayout, new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private Button createButton(Context context, KeyboardButtonEnum key) {
        Button button = new Button(context);
        boolean clear = key == KeyboardButtonEnum.BUTTON_CLEAR;
        button.setText(clear ? "Clear" : String.valueOf(key.getButtonValue()));
        button.setContentDescription(clear ? "clear" : String.valueOf(key.getButtonValue()));
        button.setTag(key);
        button.setOnClickListener(this);
        buttons.add(button);
        return button;
    }

    @Override
    public void onClick(View v) {
        final KeyboardButtonClickedListener l = listener;
        if (l == null || !(v.getTag() instanceof KeyboardButtonEnum)) {
            return;
        }
        l.onKeyboardClick((KeyboardButtonEnum) v.getTag());
        post(new Runnable() {
            @Override
            public void run() {
                l.onRippleAnimationEnd();
            }
        });
    }

    public void setKeyboardButtonClickedListener(KeyboardButtonClickedListener listener) {
        this.listener = listener;
    }

    /** Colours the text of every key. */
    public void setTextColor(int color) {
        for (Button button : buttons) {
            button.setTextColor(color);
        }
    }
}
