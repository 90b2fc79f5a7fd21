package com.pelnorio.store

import android.content.Context
import android.net.Uri
import android.webkit.CookieManager
import com.google.android.material.navigation.NavigationView
import com.pelnorio.store.WebTestSupport.context
import com.pelnorio.store.WebTestSupport.pageSays
import com.pelnorio.store.WebTestSupport.storeCall
import com.pelnorio.store.WebTestSupport.waitFor
import com.pelnorio.store.WebTestSupport.webView
import com.pelnorio.store.models.Session
import okhttp3.HttpUrl.Companion.toHttpUrl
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
class SignOutTest {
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
    fun drawerSignOutEndsTheStoreSessionAndOpensSignIn() {
        // Signed in at the store the way LoginActivity does it.
        val signInPage = storeCall { Session.loadSignIn(it) }
        Session.token = Regex("name=\"_csrf\" value=\"([^\"]+)\"").find(signInPage)!!.groupValues[1]
        assertTrue(storeCall { Session.signin("demo@pelnorio.test", "demo1234", it) }.contains("Welcome back, Ana"))
        Session.parseNameFromCookies(base.toHttpUrl())
        assertEquals("Ana Pereira", Session.displayName)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        assertEquals("Sign out", menu.getItem(menu.size() - 1).title.toString())
        menu.performIdentifierAction(menu.getItem(menu.size() - 1).itemId, 0)

        waitFor("sign-in screen") { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertNull(Session.userName)
        assertNull(Session.displayName)
        assertTrue(context.getSharedPreferences("store_session", Context.MODE_PRIVATE).all.isEmpty())
        assertEquals(1, menu.size())
        // The store dropped the signed-in user: its name cookies were expired.
        assertFalse(CookieManager.getInstance().getCookie(base).orEmpty().contains("given_name=Ana"))
    }

    @Test
    fun pageWithoutUserBringsUpSignInOnlyPerLogoutRule() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = webView(main)
        val client = shadowOf(webView).webViewClient

        fun signInOpensAfter(before: String?, token: String, reported: String): Boolean {
            client.onPageStarted(webView, "$base/home", null) // a new page rearms the rule
            Session.userName = before
            Session.token = token
            pageSays(webView, "STOREAPP:userName:$reported")
            val next = shadowOf(main).nextStartedActivity ?: return false
            assertEquals(LoginActivity::class.java.name, next.component!!.className)
            return true
        }
        assertTrue(signInOpensAfter(null, "", ""))
        assertTrue(signInOpensAfter("Ana", "csrf-1", ""))
        assertFalse(signInOpensAfter(null, "csrf-1", ""))
        assertFalse(signInOpensAfter("Ana", "", "Ana"))
        assertFalse(signInOpensAfter(null, "", "Ana"))

        // At most once per page.
        assertTrue(signInOpensAfter(null, "", ""))
        pageSays(webView, "STOREAPP:userName:")
        assertNull(shadowOf(main).nextStartedActivity)

        // Never while the sign-in screen is up.
        client.onPageStarted(webView, "$base/home", null)
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        waitFor("sign-in page token") { Session.token.isNotEmpty() }
        Session.token = ""
        pageSays(webView, "STOREAPP:userName:")
        assertNull(shadowOf(main).nextStartedActivity)

        // Never on the sign-up screen.
        val signUp = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        pageSays(webView(signUp), "STOREAPP:userName:")
        assertNull(shadowOf(signUp).nextStartedActivity)
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
