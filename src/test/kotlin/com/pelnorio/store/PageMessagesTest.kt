/*
 * Drives MainActivity through the STOREAPP:-tagged messages its page sends, given to pageSays as
 * strings. The tests check that a style message recolours the bars and drawer and is saved to
 * theme.json, and that session fields and drawer menu items come from the page. They check that
 * untagged lines and pages on another host are ignored, and when a page without a user brings up
 * sign-in. They also check that the drawer's sign-out clears the session. Helpers read the
 * drawer's item titles in menu order and fire an item by its title as a tap would.
 */
package com.pelnorio.store

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.webkit.CookieManager
import com.google.android.material.navigation.NavigationView
import com.pelnorio.store.models.*
import com.pelnorio.store.utils.Utils
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

/** The page's messages to the app, and signing out. */
@RunWith(RobolectricTestRunner::class)
class PageMessagesTest : StoreTest() {
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun drawer(main: MainActivity) = main.findViewById<NavigationView>(R.id.nav_view)
    private fun titles(main: MainActivity) = drawer(main).menu.let { m -> (0 until m.size()).map { m.getItem(it).title.toString() } }
    /**
     * The item is found by the position of the first matching title, then performed through its
     * id.
     */
    private fun choose(main: MainActivity, title: String) =
        drawer(main).menu.let { m -> m.performIdentifierAction(m.getItem(titles(main).indexOf(title)).itemId, 0) }

    @Test
    fun styleRecoloursBarsAndMenuAndIsSaved() {
        val main = main()
        pageSays(webView(main), "STOREAPP:style:{\"style\":{\"menuColor\":\"#112233\",\"navigationBarBackgroundColor\":\"#8090a0\"," +
            "\"menuBackgroundColor\":\"#202020\",\"menuItemColor\":\"#ff8800\"}}")
        assertEquals(Color.parseColor("#112233"), Theme.menuColor)
        // The status bar takes navigationBarBackgroundColor darkened by Utils.darkerColor with
        // factor 0.8, not the raw colour.
        assertEquals(Utils.darkerColor(Color.parseColor("#8090a0"), 0.8f), main.window.statusBarColor)
        assertEquals(Color.parseColor("#202020"), (drawer(main).background as ColorDrawable).color)
        assertEquals(Color.parseColor("#ff8800"), drawer(main).itemTextColor!!.defaultColor)
        // theme.json is what Theme reads back at start.
        val saved = JSONObject(Utils.read("theme.json")).getJSONObject("style")
        assertEquals(Theme.menuItemColor, Color.parseColor(saved.getString("menuItemColor")))
        assertEquals(Theme.statusBarBackgroundColor, Color.parseColor(saved.getString("navigationBarBackgroundColor")))
        // A malformed colour leaves the theme as it was.
        pageSays(webView(main), "STOREAPP:style:{\"style\":{\"menuColor\":\"bluish\"}}")
        assertEquals(Color.parseColor("#112233"), Theme.menuColor)
    }

    @Test
    fun sessionAndMenuMessagesFromTheStorePage() {
        val main = main()
        val webView = webView(main)
        // Each message is key:value. The menu value is a JSON array of label and slug pairs, and
        // each pair becomes a drawer item between Home and Sign out.
        for (m in listOf("token:csrf-1", "userName:Ana", "signUpEmail:new@pelnorio.test", "signUpPassword:secret1",
                "menu:[{\"label\":\"Shoes\",\"slug\":\"shoes\"},{\"label\":\"Summer Hats\",\"slug\":\"summer-hats\"}]")) {
            pageSays(webView, "STOREAPP:$m")
        }
        assertEquals(listOf("csrf-1", "Ana", "new@pelnorio.test", "secret1"),
            listOf(Session.token, Session.userName, Session.signUpEmail, Session.signUpPassword))
        assertEquals(listOf("Home", "Shoes", "Summer Hats", "Sign out"), titles(main))
        choose(main, "Summer Hats")
        // A menu item loads base plus /store/ plus its slug, so summer-hats gives
        // $base/store/summer-hats, while Home loads $base/home.
        assertEquals("$base/store/summer-hats", shadowOf(webView).lastLoadedUrl)
        choose(main, "Home")
        assertEquals("$base/home", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun untaggedLinesAndMessagesFromAnotherHostAreIgnored() {
        val main = main()
        // Without the STOREAPP: prefix a line is not a message, so the token stays empty.
        pageSays(webView(main), "token:plain-log-line")
        // Once the fragment shows a page on another host, even tagged messages from it change
        // neither session nor menu.
        main.currentFragment()!!.loadUrl("http://elsewhere.test/home")
        listOf("token:foreign", "userName:Mallory", "menu:[{\"label\":\"Phish\",\"slug\":\"phish\"}]")
            .forEach { pageSays(webView(main), "STOREAPP:$it") }
        // Pairing the two values checks both in one assertion against StoreTest's reset: an empty
        // token and no user name.
        assertEquals("" to null, Session.token to Session.userName)
        assertEquals(listOf("Home"), titles(main))
    }

    @Test
    fun pageWithoutUserBringsUpSignInPerLogoutRule() {
        val main = main()
        val webView = webView(main)
        // Calling onPageStarted re-arms the once-per-page rule. The helper then sets the session's
        // user and token, lets the page report a user, and returns the class name of the screen
        // started, or null.
        fun signInAfter(before: String?, token: String, reported: String, rearm: Boolean = true): String? {
            if (rearm) shadowOf(webView).webViewClient.onPageStarted(webView, "$base/home", null)
            Session.userName = before
            Session.token = token
            pageSays(webView, "STOREAPP:userName:$reported")
            return nextScreen(main)
        }
        val login = LoginActivity::class.java.name
        // Traced case by case, sign-in comes up only when the page reports no user and the session
        // either had a user or had no token. For example, null and csrf-1 with an empty report
        // start nothing.
        assertEquals(listOf(login, login, null, null, null), listOf(signInAfter(null, "", ""),
            signInAfter("Ana", "csrf-1", ""), signInAfter(null, "csrf-1", ""), signInAfter("Ana", "", "Ana"), signInAfter(null, "", "Ana")))
        // Once per page.
        assertEquals(listOf(login, null), listOf(signInAfter(null, "", ""), signInAfter(null, "", "", rearm = false)))

        // Never while the sign-in screen is up, nor on the sign-up screen.
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        // Building the sign-in screen fetches its page and sets a token. Waiting lets that write
        // land before signInAfter clears the token again.
        waitFor("sign-in page's token") { Session.token.isNotEmpty() }
        assertNull(signInAfter(null, "", ""))
        val signUp = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        pageSays(webView(signUp), "STOREAPP:userName:")
        // The elvis operator checks both screens, so neither the sign-up screen nor the main
        // screen started anything.
        assertNull(nextScreen(signUp) ?: nextScreen(main))
    }

    @Test
    fun drawerSignOutEndsTheStoreSessionAndOpensSignIn() {
        // Signs in directly through Session. The _csrf value in the sign-in page's form becomes
        // the token the sign-in request needs, and the store's name cookies then give the display
        // name.
        val signInPage = storeCall { Session.loadSignIn(it) }
        Session.token = Regex("name=\"_csrf\" value=\"([^\"]+)\"").find(signInPage)!!.groupValues[1]
        assertTrue(storeCall { Session.signin("demo@pelnorio.test", "demo1234", it) }.contains("Welcome back, Ana"))
        Session.parseNameFromCookies(base.toHttpUrl())
        assertEquals("Ana Pereira", Session.displayName)

        val main = main()
        choose(main, "Sign out")
        waitFor("sign-in screen") { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, nextScreen(main))
        assertEquals(null to null, Session.userName to Session.displayName)
        // Sign-out also empties the store_session preferences, so nothing of the user survives a
        // restart.
        assertTrue(context.getSharedPreferences("store_session", Context.MODE_PRIVATE).all.isEmpty())
        assertEquals(listOf("Home"), titles(main))
        // The store signed the user out: it expired the name cookies.
        assertFalse(CookieManager.getInstance().getCookie(base).orEmpty().contains("given_name=Ana"))
    }
}
