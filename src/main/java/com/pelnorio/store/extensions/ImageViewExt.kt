/*
 * Tints an ImageView with the theme menu color; below Lollipop, where imageTintList is
 * unavailable, the view stays untinted.
 */
package com.pelnorio.store.extensions

import android.content.res.ColorStateList
import android.os.Build
import android.widget.ImageView

import com.pelnorio.store.models.Theme

fun ImageView.setupTint() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        imageTintList = ColorStateList.valueOf(Theme.menuColor)
    }
}
