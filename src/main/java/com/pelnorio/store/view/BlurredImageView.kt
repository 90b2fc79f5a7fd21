package com.pelnorio.store.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.pelnorio.store.R

class BlurredImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                 defStyleAttr: Int = 0)
    : AppCompatImageView(context, attrs, defStyleAttr) {

    private var mBlurRadius: Float = NO_BLUR
    private var mOriginalDrawable: Drawable? = null

    init {
        init(context, attrs, defStyleAttr)
    }

    /** Value to forward to the @see com.pelnorio.store.view.BlurEffect in the BlurredImageView.blurImage method */
    var blurRadius: Float
        get() = mBlurRadius
        set(br) {
            // Zero or edit mode shows the unblurred drawable and never blurs.
            if (NO_BLUR == br || isInEditMode) {
                mBlurRadius = NO_BLUR
                setImageDrawable(mOriginalDrawable)
            } else {
                // Setting the same radius again does not recompute the blur.
                val hasPropertyChanged = mBlurRadius != br
                mBlurRadius = br
                if (hasPropertyChanged) {
                    // A drawable must have been set; with none, blurImage fails on the null
                    // drawable.
                    val blurredBitmap = blurImage(mOriginalDrawable)
                    // Shown without replacing the unblurred source or resetting the radius.
                    super.setImageDrawable(BitmapDrawable(resources, blurredBitmap))
                }
            }
        } //end blurRadius

    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {

        // load the styled attributes
        val attributeArray = context.obtainStyledAttributes(attrs, R.styleable.BlurredImageView, defStyle, 0)

        try {
            // the blur radius attribute applies to the drawable set from the layout
            if (drawable != null) blurRadius = attributeArray.getFloat(
                    R.styleable.BlurredImageView_blurRadius,
                    NO_BLUR
            )

        } finally {
            // The TypedArray is recycled even if reading it throws.
            attributeArray.recycle()
        }
    } //end init

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)

        // A different drawable becomes the new unblurred source and resets the radius, so the next
        // non-zero radius blurs it.
        if (mOriginalDrawable == null || mOriginalDrawable!! != drawable) {
            mOriginalDrawable = drawable
            mBlurRadius = NO_BLUR
        }
    } //end setImageDrawable

    /**
     * Blur the image using the @see com.pelnorio.store.view.BlurEffect
     *
     * @param image
     * if this is already a BitmapDrawable, the bitmap is directly reused.
     *
     * @return blurred image.
     */
    private fun blurImage(image: Drawable?): Bitmap {
        val imageAsBitmap = if(image is BitmapDrawable) {
            image.bitmap
        } else {
            // Drawn at its intrinsic size, which must be positive; createBitmap throws otherwise.
            bitmapFromDrawable(image!!)
        }

        return BlurEffect(context!!)
                .withRadius(blurRadius)
                .apply(imageAsBitmap)
    } //end blurImage

    companion object {
        private const val NO_BLUR = 0f
        /**
         * Mimics the method: android.graphics.drawable.BitmapDrawable.getBitmap()
         */
        private fun bitmapFromDrawable(image: Drawable): Bitmap {

            val bitmap = Bitmap.createBitmap(image.intrinsicWidth, image.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Changes the drawable's own bounds to fit the bitmap.
            image.setBounds(0, 0, canvas.width, canvas.height)
            image.draw(canvas)
            return bitmap
        } //end bitmapFromDrawable
    } //end companion object

} //end class
