package com.pelnorio.store

import android.content.*
import android.net.Uri
import android.os.Looper
import android.webkit.*
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnorio.store.models.Session
import okhttp3.*
import org.junit.*
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import storeserver.StoreServer
import java.io.IOException
import java.util.concurrent.*

/** A web screen test with the stand-in store running and saved as the app's store. */
abstract class StoreTest {
    val context: Context get() = RuntimeEnvironment.getApplication()
    private val server = StoreServer(0, null).apply { start() }
    val base: String get() = server.baseUrl

    @Before
    fun saveStore() {
        Session.context = context
        Session.baseUri = Uri.parse(base)
        Session.userName = null
        Session.token = ""
    }

    @After
    fun stopStore() = server.stop()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitFor(what: String, cond: () -> Boolean) {
        repeat(500) { idle(); if (cond()) return; Thread.sleep(20) }
        fail("timed out waiting for $what")
    }

    fun webView(activity: AppCompatActivity): WebView = activity.findViewById(R.id.webView)

    /** What the page scripts do: a console line handed to the WebView's chrome client. */
    fun pageSays(webView: WebView, message: String) {
        shadowOf(webView).webChromeClient!!.onConsoleMessage(ConsoleMessage(message, "lib.js", 1, ConsoleMessage.MessageLevel.LOG))
        idle()
    }

    /** The page following a link: the WebView asks its client whether to override the load. */
    @Suppress("DEPRECATION")
    fun tapLink(webView: WebView, url: String) = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url)

    fun nextScreen(activity: AppCompatActivity) = shadowOf(activity).nextStartedActivity?.component?.className

    fun localBroadcasts(action: String): List<Intent> {
        val received = mutableListOf<Intent>()
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) { received.add(intent) }
        }, IntentFilter(action))
        return received
    }

    /** Runs one of Session's store requests and returns the final page's text. */
    fun storeCall(request: (Callback) -> Unit): String {
        val page = CompletableFuture<String>()
        request(object : Callback {
            override fun onFailure(call: Call, e: IOException) { page.completeExceptionally(e) }
            override fun onResponse(call: Call, response: Response) { page.complete(response.body!!.string()) }
        })
        return page.get(10, TimeUnit.SECONDS)
    }
}
