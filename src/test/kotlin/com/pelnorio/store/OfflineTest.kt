package com.pelnorio.store

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.widget.TextView
import com.pelnorio.store.WebTestSupport.context
import com.pelnorio.store.WebTestSupport.idle
import com.pelnorio.store.WebTestSupport.webView
import com.pelnorio.store.models.Session
import com.pelnorio.store.models.Theme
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
import org.robolectric.shadows.ShadowNetworkInfo
import storeserver.StoreServer

@RunWith(RobolectricTestRunner::class)
class OfflineTest {
    private val server = StoreServer(0, null).apply { start() }

    @Before
    fun saveStore() {
        Session.context = context
        Session.baseUri = Uri.parse(server.baseUrl)
        Session.userName = null
    }

    @After
    fun stopServer() = server.stop()

    private fun network(connected: Boolean, announce: Boolean = true) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true,
            if (connected) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED))
        if (announce) {
            context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            idle()
        }
    }

    @Test
    fun lostConnectionOpensOfflineScreenThatClosesAndReloadsWhenItReturns() {
        val mainController = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = mainController.get()
        network(connected = false)
        val offlineIntent = shadowOf(main).nextStartedActivity
        assertEquals(OfflineActivity::class.java.name, offlineIntent.component!!.className)

        mainController.pause()
        val offline = Robolectric.buildActivity(OfflineActivity::class.java, offlineIntent).setup().get()
        val message = offline.findViewById<TextView>(R.id.message)
        assertEquals(offline.getString(R.string.offline_message), message.text.toString())
        assertEquals(Theme.menuColor, message.currentTextColor)
        assertNull(shadowOf(offline).nextStartedActivity)

        network(connected = true)
        assertTrue(offline.isFinishing)
        val webView = webView(main)
        assertEquals(0, shadowOf(webView).reloadInvocations)
        mainController.resume()
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun resumingWhileOfflineOpensOfflineScreen() {
        val mainController = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(shadowOf(mainController.get()).nextStartedActivity)
        mainController.pause()
        network(connected = false, announce = false)
        mainController.resume()
        assertEquals(OfflineActivity::class.java.name,
            shadowOf(mainController.get()).nextStartedActivity.component!!.className)
        assertFalse(mainController.get().isFinishing)
    }
}
