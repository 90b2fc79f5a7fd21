/*
 * Declares a setup extension on TextInputEditText that leaves the field unchanged.
 */
package com.pelnorio.store.extensions

import com.google.android.material.textfield.TextInputEditText

fun TextInputEditText.setup(){
}
