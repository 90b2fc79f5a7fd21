/*
 * Applies theme colors to TextViews by role: titles and labels use the navigation bar text color,
 * links the menu item color, and offline messages the menu color.
 */
package com.pelnorio.store.extensions

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.pelnorio.store.models.Theme

fun TextView.setupTitle(){
    setTextColor(Theme.navigationBarTextColor)
}

fun TextView.setUpLabel(label:String?){
    text = label
    setTextColor(Theme.navigationBarTextColor)
}

fun TextView.setupLink(link:String?){
    text = link
    setTextColor(Theme.menuItemColor)
}

fun TextView.setupOfflineMessage(message:String?){
    text = message
    setTextColor(Theme.menuColor)
}


/**
 * color is a color resource id resolved against the view's context; SRC_IN recolors each
 * drawable's opaque pixels, and empty drawable slots are skipped.
 */
fun TextView.setDrawableColor(color: Int) {
    for (drawable in compoundDrawables){
        drawable?.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, color), PorterDuff.Mode.SRC_IN)
    }
}
