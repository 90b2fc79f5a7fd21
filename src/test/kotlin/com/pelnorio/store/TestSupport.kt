package com.pelnorio.store

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.github.omadahealth.lollipin.lib.managers.LockManager
import com.pelnorio.store.models.SecureSession
import com.pelnorio.store.models.Session
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import storeserver.StoreServer

const val DEMO_USER = "demo@pelnorio.test"
const val DEMO_PASSWORD = "demo1234"

/**
 * Runs each test against a fresh stand-in store, saved as the app's store when saveStore is true,
 * with the singletons the tests read reset.
 */
@RunWith(RobolectricTestRunner::class)
abstract class StoreTest(private val saveStore: Boolean = true) {
    lateinit var server: StoreServer
    val context: Context get() = RuntimeEnvironment.getApplication()
    val base: String get() = server.baseUrl

    @Before
    fun startStore() {
        server = StoreServer(0, null).apply { start() }
        val app = RuntimeEnvironment.getApplication()
        Session.context = app
        SecureSession.context = app
        Session.userName = null
        Session.token = ""
        LockManager.getInstance().appLock?.setPasscode(null)
        if (saveStore) Session.baseUri = Uri.parse(server.baseUrl)
    }

    @After
    fun stopStore() {
        server.stop()
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun android.app.Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/** Idles the main looper until cond holds, for up to 10 s (OkHttp answers on its own threads). */
fun waitFor(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        idle()
        if (cond()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** The message of the latest dialog still showing, or null. */
fun alertText(): String? {
    val dialog = ShadowDialog.getLatestDialog() ?: return null
    if (!dialog.isShowing) return null
    return dialog.findViewById<TextView>(android.R.id.message)?.text?.toString()
}

fun waitForAlert(messageId: Int) {
    val expected = RuntimeEnvironment.getApplication().getString(messageId)
    waitFor("alert \"$expected\"") { alertText() == expected }
}

/** Records the local broadcasts sent with the given action. */
fun recordBroadcasts(action: String): List<String> {
    val seen = mutableListOf<String>()
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            seen.add(intent.action!!)
        }
    }, IntentFilter(action))
    return seen
}

/** LoginActivity as the app opens it, once the sign-in page has been read (token, register link). */
fun openLogin(): LoginActivity {
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    waitFor("sign-in page") { login.findViewById<View>(R.id.registerLink).visibility == View.VISIBLE }
    return login
}

/** The activity the given one started, built from that very intent. */
fun <T : android.app.Activity> startedFrom(activity: android.app.Activity, type: Class<T>): T {
    val intent = shadowOf(activity).nextStartedActivity
    assertEquals(type.name, intent.component!!.className)
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** Types the credentials into the sign-in screen and presses sign in. */
fun signIn(login: LoginActivity, username: String, password: String) {
    login.findViewById<TextView>(R.id.usernameInput).text = username
    login.findViewById<TextView>(R.id.passwordInput).text = password
    login.findViewById<View>(R.id.signInButton).performClick()
}

/** The secure options dialog that a successful sign-in shows. */
fun waitForSecureOptions(): android.app.AlertDialog {
    waitFor("secure options dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
    return ShadowAlertDialog.getLatestAlertDialog()
}

fun clickAlertOk() {
    (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    idle()
}

/** Points the app at a store that answers every request with a server error, counting them. */
fun failingStore(requests: AtomicInteger = AtomicInteger()): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { requests.incrementAndGet(); it.sendResponseHeaders(500, -1); it.close() }
        start()
        Session.baseUri = Uri.parse("http://127.0.0.1:${address.port}")
    }

/** Stores the credentials and secure type as a sign-in with a chosen secure option leaves them. */
fun storeCredentials(secureType: Int) {
    SecureSession.saveUsernameAndPassword(DEMO_USER, DEMO_PASSWORD)
    SecureSession.secureType = secureType
}
