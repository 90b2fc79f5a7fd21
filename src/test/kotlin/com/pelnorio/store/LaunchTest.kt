/*
 * Checks where the splash screen sends the app on launch. With no store saved it opens the site
 * screen, and once Session has a store address it opens the main screen, each time as a fresh
 * task.
 */
package com.pelnorio.store

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.pelnorio.store.models.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * Builds the splash screen and runs its queued main-looper work. It checks that the splash
     * finished and returns the intent it started.
     */
    private fun launch(): Intent {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(splash.isFinishing)
        val next = shadowOf(splash).nextStartedActivity
        val freshTask = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Masking with both flags and comparing to the pair fails if either flag is missing.
        assertEquals(freshTask, next.flags and freshTask)
        return next
    }

    @Test
    fun opensSiteScreenWithoutStoreAndMainScreenWithOne() {
        assertEquals(SiteActivity::class.java.name, launch().component!!.className)

        // LaunchTest does not extend StoreTest, so it sets Session's context and store address
        // itself, and the first launch runs before either is set.
        Session.context = RuntimeEnvironment.getApplication()
        Session.baseUri = Uri.parse("http://127.0.0.1:8080")
        assertEquals(MainActivity::class.java.name, launch().component!!.className)
    }
}
