// Stands in for the lollipin library (com.github.omadahealth.lollipin), which no registry here serves.
package com.github.omadahealth.lollipin.lib.interfaces;

import com.github.omadahealth.lollipin.lib.enums.KeyboardButtonEnum;

/** Receives key presses from a KeyboardView. */
public interface KeyboardButtonClickedListener {
    /** Called immediately when a key is pressed. */
    void onKeyboardClick(KeyboardButtonEnum keyboardButtonEnum);

    /** Called after the key's press feedback (posted to the keyboard view). */
    void onRippleAnimationEnd();
}
