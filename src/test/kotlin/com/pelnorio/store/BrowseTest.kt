package com.pelnorio.store

import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelnorio.store.WebTestSupport.context
import com.pelnorio.store.WebTestSupport.idle
import com.pelnorio.store.WebTestSupport.tapLink
import com.pelnorio.store.WebTestSupport.webView
import com.pelnorio.store.models.Session
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import storeserver.StoreServer

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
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

    @Test
    fun showsStoreHomeOncePageIsReadyAndOpensScreensForStoreLinks() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = webView(main)
        assertEquals("$base/home", shadowOf(webView).lastLoadedUrl)
        assertEquals(View.INVISIBLE, webView.visibility)

        // The injected script's last step.
        val bridge = shadowOf(webView).getJavascriptInterface("CallToAnAndroidFunction")
        bridge.javaClass.getMethod("setVisible").invoke(bridge)
        idle()
        assertEquals(View.VISIBLE, webView.visibility)

        val screens = mapOf("/purchases" to PurchasesActivity::class.java, "/aboutus" to InfoActivity::class.java,
            "/password/reset.page" to ResetPasswordActivity::class.java, "/" to LoginActivity::class.java)
        for ((path, screen) in screens) {
            assertTrue(path, tapLink(webView, "$base$path"))
            val next = shadowOf(main).nextStartedActivity
            assertEquals(screen.name, next.component!!.className)
            assertEquals("$base$path", next.getStringExtra("url"))
        }
        // Other pages of the store and other hosts stay in the WebView.
        for (url in listOf("$base/store/shoes", "http://elsewhere.test/purchases", "$base/home")) {
            assertFalse(url, tapLink(webView, url))
        }
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun pullToRefreshAndOneAutomaticReloadOnMainFrameError() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = webView(main)
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)

        // A pull ends in the spinner's animation calling the layout's listener; Robolectric does
        // not draw, so the listener is called as that animation end would.
        swipe.isRefreshing = true
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertFalse(swipe.isRefreshing)

        val client = shadowOf(webView).webViewClient
        fun fail(mainFrame: Boolean) = client.onReceivedError(webView, request("$base/home", mainFrame), error())
        fail(mainFrame = false)
        assertEquals(1, shadowOf(webView).reloadInvocations)
        fail(mainFrame = true)
        assertEquals(2, shadowOf(webView).reloadInvocations)
        assertEquals(View.INVISIBLE, webView.visibility)
        fail(mainFrame = true)
        assertEquals(2, shadowOf(webView).reloadInvocations)
        // A new page gets its own retry.
        main.currentFragment()!!.loadUrl("$base/store")
        fail(mainFrame = true)
        assertEquals(3, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun backWalksWebHistoryAndStaysAtItsStart() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = webView(main)
        shadowOf(webView).pushEntryToHistory("$base/home")
        shadowOf(webView).pushEntryToHistory("$base/store")

        main.onBackPressed()
        assertEquals("$base/home", webView.url)
        main.onBackPressed()
        assertEquals("$base/home", webView.url)
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(main.isFinishing)
    }

    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun error() = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }
}
