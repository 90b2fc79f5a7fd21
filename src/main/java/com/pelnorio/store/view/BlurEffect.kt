/*
 * Shrinks a bitmap, blurs the smaller copy with RenderScript's intrinsic blur and returns that
 * copy. withRadius stores the radius that every later apply call reads, and returns the same
 * instance so the two calls can be chained. Each apply call creates its own RenderScript context
 * and blur script and destroys them before returning.
 */
package com.pelnorio.store.view

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur

class BlurEffect(private val mContext: Context) {

    private var mRadius: Float = 0f

    /** Sets the blur radius; values <= 0 keep the script's default radius. */
    fun withRadius(radius: Float) = apply { this.mRadius = radius }

    fun apply(bitmap: Bitmap): Bitmap {
        val scaledBitmapWidth = scaleDimension(bitmap.width)
        val scaledBitmapHeight = scaleDimension(bitmap.height)
        var renderScript: RenderScript? = null
        var blurScript: ScriptIntrinsicBlur? = null
        try {
            renderScript = RenderScript.create(mContext)
            renderScript!!.messageHandler = RenderScript.RSMessageHandler()

            // The blurred pixels are copied back into this scaled bitmap, and this bitmap is the
            // value that apply returns.
            val input = Bitmap.createScaledBitmap(bitmap, scaledBitmapWidth, scaledBitmapHeight, false)
            val inputAllocation = Allocation.createFromBitmap(renderScript, input,
                    Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT)
            val outputAllocation = Allocation.createTyped(renderScript, inputAllocation.type)

            blurScript = ScriptIntrinsicBlur.create(renderScript, inputAllocation.element)
            blurScript!!.setInput(inputAllocation)
            if (mRadius > 0) {
                blurScript.setRadius(mRadius)
            }
            blurScript.forEach(outputAllocation)
            outputAllocation.copyTo(input)

            return input

        } finally {
            // Runs even when a step throws; the null checks cover a failure that happens before
            // the context or the script was created.
            if (blurScript != null) {
                blurScript.destroy()
            }
            if (renderScript != null) {
                renderScript.destroy()
            }
        }
    }

    companion object {
        // the bitmap is scaled down by this factor before blurring
        private var BITMAP_SCALE_FACTOR = 8

        /**
         * Scales the dimension down and aligns the result to a multiple of 4.
         */
        private fun scaleDimension(dimension: Int): Int {
            val scaledDimension = dimension / BITMAP_SCALE_FACTOR
            // For 1000: 1000 / 8 = 125, then 125 - 1 + 4 = 128; for 32: 4 - 0 + 4 = 8; anything
            // below 8 gives 4, so the size is never zero.
            return scaledDimension - scaledDimension % 4 + 4
        } //end scaleDimension
    }

}
