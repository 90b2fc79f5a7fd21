package com.pelnorio.store

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.TextView
import com.pelnorio.store.WebTestSupport.context
import com.pelnorio.store.WebTestSupport.idle
import com.pelnorio.store.models.Session
import com.pelnorio.store.view.BlurredImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ViewsTest {
    @Test
    fun progressIndicatorShowsOneDialogWithItsMessage() {
        val site = Robolectric.buildActivity(SiteActivity::class.java).setup().get()
        val show = BaseActivity::class.java.getDeclaredMethod("showProgressIndicatorInternal", Int::class.java)
            .apply { isAccessible = true }
        val before = ShadowDialog.getShownDialogs().size
        show.invoke(site, R.string.login_checking)
        idle()
        show.invoke(site, R.string.login_progress_message)
        idle()
        assertEquals(before + 1, ShadowDialog.getShownDialogs().size)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(site.getString(R.string.login_checking),
            dialog.findViewById<TextView>(R.id.progress_message).text.toString())

        BaseActivity::class.java.getDeclaredMethod("hideProgressIndicatorInternal")
            .apply { isAccessible = true }.invoke(site)
        idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun blurredImageViewHandsItsDrawableToBlurEffectByRadius() {
        val view = BlurredImageView(context)
        val bitmap = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        val original = BitmapDrawable(context.resources, bitmap)
        view.setImageDrawable(original)
        view.blurRadius = 0f
        assertSame(original, view.drawable)

        // BlurEffect's output: a copy scaled down by 8 and aligned to 4 (160 -> 24). Robolectric's
        // RenderScript is inert (no native runtime), so the pixels themselves are not blurred here.
        view.blurRadius = 10f
        val blurred = (view.drawable as BitmapDrawable).bitmap
        assertNotSame(bitmap, blurred)
        assertEquals(24 to 24, blurred.width to blurred.height)
        assertEquals(Color.BLUE, blurred.getPixel(12, 12))
    }
}
