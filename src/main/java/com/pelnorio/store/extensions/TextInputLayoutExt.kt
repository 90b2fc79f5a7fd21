/*
 * Colors a TextInputLayout's default hint with the theme menu item color in every state.
 */
package com.pelnorio.store.extensions

import android.content.res.ColorStateList

import com.google.android.material.textfield.TextInputLayout
import com.pelnorio.store.models.Theme

fun TextInputLayout.setup(){
    defaultHintTextColor = ColorStateList.valueOf(Theme.menuItemColor)
}
