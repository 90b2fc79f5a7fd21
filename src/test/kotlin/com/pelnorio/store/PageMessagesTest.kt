package com.pelnorio.store

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import com.google.android.material.navigation.NavigationView
import com.pelnorio.store.WebTestSupport.context
import com.pelnorio.store.WebTestSupport.pageSays
import com.pelnorio.store.WebTestSupport.webView
import com.pelnorio.store.models.Session
import com.pelnorio.store.models.Theme
import com.pelnorio.store.utils.Utils
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import storeserver.StoreServer

@RunWith(RobolectricTestRunner::class)
class PageMessagesTest {
    private val server = StoreServer(0, null).apply { start() }
    private val base get() = server.baseUrl

    @Before
    fun saveStore() {
        Session.context = context
        Session.baseUri = Uri.parse(base)
        Session.userName = null
        Session.token = ""
        Session.signUpEmail = ""
        Session.signUpPassword = ""
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun styleRecoloursBarsAndMenuAndIsSaved() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        pageSays(webView(main), "STOREAPP:style:{\"style\":{\"menuColor\":\"#112233\",\"navigationBarTextColor\":\"#445566\"," +
            "\"navigationBarBackgroundColor\":\"#8090a0\",\"menuBackgroundColor\":\"#202020\",\"menuItemColor\":\"#ff8800\"}}")

        assertEquals(Color.parseColor("#112233"), Theme.menuColor)
        assertEquals(Color.parseColor("#ff8800"), Theme.menuItemColor)
        assertEquals(Utils.darkerColor(Color.parseColor("#8090a0"), 0.8f), Theme.navigationBarBackgroundColor)
        assertEquals(Theme.statusBarBackgroundColor, main.window.statusBarColor)
        val nav = main.findViewById<NavigationView>(R.id.nav_view)
        assertEquals(Color.parseColor("#202020"), (nav.background as ColorDrawable).color)
        assertEquals(Color.parseColor("#ff8800"), nav.itemTextColor!!.defaultColor)

        // theme.json is what Theme reads back at start.
        val saved = JSONObject(Utils.read("theme.json")).getJSONObject("style")
        assertEquals(Theme.menuItemColor, Color.parseColor(saved.getString("menuItemColor")))
        assertEquals(Theme.navigationBarBackgroundColor, Color.parseColor(saved.getString("navigationBarBackgroundColor")))
    }

    @Test
    fun sessionAndMenuMessagesFromTheStorePage() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = webView(main)
        pageSays(webView, "STOREAPP:token:csrf-1")
        pageSays(webView, "STOREAPP:userName:Ana")
        pageSays(webView, "STOREAPP:signUpEmail:new@pelnorio.test")
        pageSays(webView, "STOREAPP:signUpPassword:secret1")
        pageSays(webView, "STOREAPP:menu:[{\"label\":\"Shoes\",\"slug\":\"shoes\"},{\"label\":\"Summer Hats\",\"slug\":\"summer-hats\"}]")
        assertEquals("csrf-1", Session.token)
        assertEquals("Ana", Session.userName)
        assertEquals("new@pelnorio.test", Session.signUpEmail)
        assertEquals("secret1", Session.signUpPassword)

        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        assertEquals(listOf("Home", "Shoes", "Summer Hats", "Sign out"),
            (0 until menu.size()).map { menu.getItem(it).title.toString() })
        menu.performIdentifierAction(menu.getItem(2).itemId, 0)
        assertEquals("$base/store/summer-hats", shadowOf(webView).lastLoadedUrl)
        menu.performIdentifierAction(menu.getItem(0).itemId, 0)
        assertEquals("$base/home", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun messagesFromAnotherHostOrUntaggedAreIgnored() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = webView(main)
        pageSays(webView, "token:plain-log-line")
        main.currentFragment()!!.loadUrl("http://elsewhere.test/home")
        pageSays(webView, "STOREAPP:token:foreign")
        pageSays(webView, "STOREAPP:userName:Mallory")
        pageSays(webView, "STOREAPP:menu:[{\"label\":\"Phish\",\"slug\":\"phish\"}]")
        assertEquals("", Session.token)
        assertEquals(null, Session.userName)
        assertEquals(1, main.findViewById<NavigationView>(R.id.nav_view).menu.size())
    }
}
