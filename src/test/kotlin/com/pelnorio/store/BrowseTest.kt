/*
 * Checks, under Robolectric, how MainActivity and the web screens handle the store's pages. Each
 * test builds the screen with setup(), takes its WebView and drives it through shadow state: the
 * JavaScript bridge, the WebViewClient's error callback, the swipe layout's listener and a
 * hand-filled history. Link routing is checked through tapLink's result and the intents the screen
 * starts, which carry the tapped URL in their "url" extra.
 */
package com.pelnorio.store

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.*
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

/** The store's pages in MainActivity and the Info, Purchases, ResetPassword screens. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest : StoreTest() {
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun showsStoreHomeWhenPageIsReadyAndOpensScreensForStoreLinks() {
        val main = main()
        val webView = webView(main)
        assertEquals("$base/home", shadowOf(webView).lastLoadedUrl)
        // The page stays hidden until the page script calls setVisible through the bridge
        // registered under this name.
        assertEquals(View.INVISIBLE, webView.visibility)
        val bridge = shadowOf(webView).getJavascriptInterface("CallToAnAndroidFunction")
        bridge.javaClass.getMethod("setVisible").invoke(bridge)
        // Idled so that any main-thread work left by the bridge call runs before visibility is
        // checked.
        idle()
        assertEquals(View.VISIBLE, webView.visibility)

        for ((path, screen) in listOf("/purchases" to PurchasesActivity::class, "/aboutus" to InfoActivity::class,
                "/password/reset.page" to ResetPasswordActivity::class, "/" to LoginActivity::class)) {
            // True means the app took the link over, and each such tap starts its screen with the
            // full tapped URL as the extra.
            assertTrue(tapLink(webView, "$base$path"))
            val next = shadowOf(main).nextStartedActivity
            assertEquals(screen.java.name, next.component!!.className)
            assertEquals("$base$path", next.getStringExtra("url"))
        }
        // Store pages without a native screen, other hosts and the home page all stay in the
        // WebView, so no screen is opened.
        for (url in listOf("$base/store/shoes", "http://elsewhere.test/purchases", "$base/home")) {
            assertFalse(url, tapLink(webView, url))
        }
        assertNull(nextScreen(main))
    }

    @Test
    fun pullToRefreshAndOneAutomaticReloadPerPageOnMainFrameError() {
        val main = main()
        val webView = webView(main)
        // A pull ends in the spinner animation calling the layout's listener; Robolectric does not
        // draw, so the listener is called as the animation's end would.
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swiperefresh).apply { isRefreshing = true }
        // Read by reflection because SwipeRefreshLayout has no getter for its listener.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        // The refresh listener must both reload the page and stop the spinner.
        assertFalse(swipe.isRefreshing)

        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        val reloadsAfterError = { mainFrame: Boolean ->
            shadowOf(webView).webViewClient.onReceivedError(webView, object : WebResourceRequest {
                override fun getUrl() = Uri.parse("$base/home")
                override fun isForMainFrame() = mainFrame
                override fun isRedirect() = false
                override fun hasGesture() = false
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            }, error)
            shadowOf(webView).reloadInvocations
        }
        // The count starts at 1 from the pull. A subresource error leaves it at 1, the first
        // main-frame error reloads (2), and a second error on the same page does not (2).
        assertEquals(listOf(1, 2, 2), listOf(false, true, true).map(reloadsAfterError))
        main.currentFragment()!!.loadUrl("$base/store")
        // Loading another page resets the one-reload allowance, so its first main-frame error
        // reloads again (3).
        assertEquals(3, reloadsAfterError(true))
    }

    @Test
    fun backWalksWebHistory() {
        val main = main()
        val webView = webView(main)
        // /store becomes the current entry, with /home behind it.
        listOf("/home", "/store").forEach { shadowOf(webView).pushEntryToHistory("$base$it") }
        main.onBackPressed()
        // The first press goes back to /home (one goBack). The second finds no history left and
        // neither goes back nor finishes the screen.
        main.onBackPressed()
        assertEquals("$base/home", webView.url)
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(main.isFinishing)
    }

    /**
     * Starts a screen the way handleUri's screens are started, with the page to load in the "url"
     * extra.
     */
    private fun open(screen: Class<out WebActivity>, path: String) =
        Robolectric.buildActivity(screen, Intent(context, screen).putExtra("url", "$base$path")).setup().get()

    @Test
    fun webScreensShowTheirPageAndPurchasesBackAndUpWalkHistoryFirst() {
        assertEquals("$base/aboutus", shadowOf(webView(open(InfoActivity::class.java, "/aboutus"))).lastLoadedUrl)
        assertEquals("$base/password/reset.page",
            shadowOf(webView(open(ResetPasswordActivity::class.java, "/password/reset.page"))).lastLoadedUrl)
        val purchases = open(PurchasesActivity::class.java, "/purchases")
        val webView = webView(purchases)
        assertEquals("$base/purchases", shadowOf(webView).lastLoadedUrl)
        // History is /purchases, then ?page=2, with ?page=3 current.
        listOf("", "?page=2", "?page=3").forEach { shadowOf(webView).pushEntryToHistory("$base/purchases$it") }

        // Back and Up both step through history first: back goes to page 2 and Up to the first
        // page. Only the next Up, with no history left, finishes the screen.
        purchases.onBackPressed()
        assertEquals("$base/purchases?page=2", webView.url)
        shadowOf(purchases).clickMenuItem(android.R.id.home)
        assertEquals("$base/purchases", webView.url)
        assertFalse(purchases.isFinishing)
        shadowOf(purchases).clickMenuItem(android.R.id.home)
        assertTrue(purchases.isFinishing)
    }
}
