package com.pelnorio.store

import android.net.Uri
import android.hardware.biometrics.BiometricManager
import android.view.View
import com.pelnorio.store.WebTestSupport.context
import com.pelnorio.store.WebTestSupport.idle
import com.pelnorio.store.WebTestSupport.localBroadcasts
import com.pelnorio.store.WebTestSupport.pageSays
import com.pelnorio.store.WebTestSupport.tapLink
import com.pelnorio.store.WebTestSupport.webView
import com.pelnorio.store.models.SecureSession
import com.pelnorio.store.models.Session
import com.pelnorio.store.utils.Constants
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDialog
import storeserver.StoreServer

@RunWith(RobolectricTestRunner::class)
class SignUpTest {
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
    fun registeredAccountGetsSecureOptionsThenSignUpSucceeds() {
        biometrics(false)
        val successes = localBroadcasts(Constants.MESSAGE_SIGN_UP_SUCCESS)
        val signUp = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        val webView = webView(signUp)
        assertEquals("$base/home", shadowOf(webView).lastLoadedUrl)
        // The register form reports what was typed.
        pageSays(webView, "STOREAPP:signUpEmail:new@pelnorio.test")
        pageSays(webView, "STOREAPP:signUpPassword:secret1")

        assertTrue(tapLink(webView, "$base/registerSuccess.page"))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.touchIdItem).visibility)

        dialog.findViewById<View>(R.id.passcodeItem).performClick()
        idle()
        val secureCode = shadowOf(signUp).nextStartedActivity
        assertEquals(SecureCodeActivity::class.java.name, secureCode.component!!.className)
        assertEquals(0, secureCode.getIntExtra("type", -1))
        assertEquals("new@pelnorio.test", secureCode.getStringExtra("username"))
        assertEquals("secret1", secureCode.getStringExtra("password"))
        assertEquals(1, successes.size)
        assertTrue(signUp.isFinishing)
    }

    @Test
    fun cancelOrFingerprintEndSignUpAndTermsLinksOpenInfo() {
        biometrics(true)
        val successes = localBroadcasts(Constants.MESSAGE_SIGN_UP_SUCCESS)
        val first = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        for (path in listOf("/aboutus", "/terms.html")) {
            assertTrue(tapLink(webView(first), "$base$path"))
            assertEquals(InfoActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)
        }
        assertFalse(tapLink(webView(first), "$base/"))

        SecureSession.enableAutoBiometricLogin = true
        pageSays(webView(first), "STOREAPP:signUpEmail:new@pelnorio.test")
        pageSays(webView(first), "STOREAPP:signUpPassword:secret1")
        tapLink(webView(first), "$base/registerSuccess.page")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cancelButton).performClick()
        idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(18, SecureSession.secureType)
        assertEquals(false, SecureSession.enableAutoBiometricLogin)
        assertEquals(null, SecureSession.username)
        assertTrue(first.isFinishing)

        val second = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        tapLink(webView(second), "$base/registerSuccess.page")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.touchIdItem).performClick()
        idle()
        assertEquals(16, SecureSession.secureType)
        assertEquals(true, SecureSession.enableAutoBiometricLogin)
        assertEquals("new@pelnorio.test", SecureSession.username)
        assertEquals("secret1", SecureSession.password)
        assertEquals(2, successes.size)
        assertTrue(second.isFinishing)
    }

    private fun biometrics(available: Boolean) =
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java))
            .setCanAuthenticate(available)
}
