package com.pelnorio.store

import android.content.Intent
import android.net.Uri
import com.pelnorio.store.WebTestSupport.context
import com.pelnorio.store.WebTestSupport.webView
import com.pelnorio.store.models.Session
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import storeserver.StoreServer

@RunWith(RobolectricTestRunner::class)
class WebScreensTest {
    private val server = StoreServer(0, null).apply { start() }
    private val base get() = server.baseUrl

    @Before
    fun saveStore() {
        Session.context = context
        Session.baseUri = Uri.parse(base)
        Session.userName = null
        Session.token = ""
    }

    @After
    fun stopServer() = server.stop()

    private fun open(screen: Class<out WebActivity>, path: String) =
        Robolectric.buildActivity(screen, Intent(context, screen).putExtra("url", "$base$path")).setup().get()

    @Test
    fun infoPurchasesAndResetPasswordShowTheirPage() {
        for ((screen, path) in listOf(InfoActivity::class.java to "/aboutus", PurchasesActivity::class.java to "/purchases",
                ResetPasswordActivity::class.java to "/password/reset.page")) {
            assertEquals("$base$path", shadowOf(webView(open(screen, path))).lastLoadedUrl)
        }
    }

    @Test
    fun purchasesBackAndUpWalkWebHistoryFirst() {
        val purchases = open(PurchasesActivity::class.java, "/purchases")
        val webView = webView(purchases)
        shadowOf(webView).pushEntryToHistory("$base/purchases")
        shadowOf(webView).pushEntryToHistory("$base/purchases?page=2")
        shadowOf(webView).pushEntryToHistory("$base/purchases?page=3")

        purchases.onBackPressed()
        assertEquals("$base/purchases?page=2", webView.url)
        shadowOf(purchases).clickMenuItem(android.R.id.home)
        assertEquals("$base/purchases", webView.url)
        assertFalse(purchases.isFinishing)
        // At the start of the history, up closes the screen.
        shadowOf(purchases).clickMenuItem(android.R.id.home)
        assertTrue(purchases.isFinishing)
    }
}
