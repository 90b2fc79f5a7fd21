/*
 * Tints a MaterialButton's background with the theme menu color in every state.
 */
package com.pelnorio.store.extensions

import android.content.res.ColorStateList

import com.google.android.material.button.MaterialButton
import com.pelnorio.store.models.Theme

fun MaterialButton.setup(){
    backgroundTintList = ColorStateList.valueOf(Theme.menuColor)
}
