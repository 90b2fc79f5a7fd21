package com.pelnorio.store

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.pelnorio.store.models.SECURE_TYPE_CANCELED
import com.pelnorio.store.models.SecureSession
import com.pelnorio.store.models.Session
import com.pelnorio.store.utils.Constants
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import storeserver.StoreServer

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private lateinit var server: StoreServer

    @Before
    fun setUp() {
        server = startStore()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun signInShowsSecureOptionsAndCancelEndsLogin() {
        val login = openLogin()
        assertEquals("Pelnorio Demo Store", login.findViewById<TextView>(R.id.loginTitleTextView).text.toString())
        assertTrue(Session.token.isNotEmpty())
        val sent = recordBroadcasts(Constants.MESSAGE_LOGIN)

        signIn(login, DEMO_USER, DEMO_PASSWORD)
        val options = waitForSecureOptions()
        assertEquals(login.getString(R.string.login_secure_dialog_title), shadowOf(options).title.toString())
        assertEquals("Ana Pereira", Session.displayName)

        options.findViewById<View>(R.id.cancelButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(SECURE_TYPE_CANCELED, SecureSession.secureType)
        assertEquals(listOf(Constants.MESSAGE_LOGIN), sent)
        assertTrue(login.isFinishing)
    }

    @Test
    fun missingFieldsAndWrongPasswordAlert() {
        val login = openLogin()
        signIn(login, " ", DEMO_PASSWORD)
        waitForAlert(R.string.username_require)
        ShadowDialog.getLatestDialog().dismiss()
        signIn(login, DEMO_USER, "")
        waitForAlert(R.string.login_password_require)
        ShadowDialog.getLatestDialog().dismiss()

        signIn(login, DEMO_USER, "wrong")
        waitForAlert(R.string.login_error_message)
        assertTrue("retried once before the alert", login.triedLogin)
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun expiredTokenIsRenewedAndSignInRetried() {
        val login = openLogin()
        Session.token = "expired"
        signIn(login, DEMO_USER, DEMO_PASSWORD)
        waitForSecureOptions()
        assertNotEquals("expired", Session.token)
        assertEquals("Ana", Session.userName)
    }

    @Test
    fun linksOpenTheirScreens() {
        val login = openLogin()
        val links = mapOf(R.id.forgotPasswordLink to ForgotPasswordActivity::class.java,
            R.id.registerLink to SignUpActivity::class.java, R.id.changeSiteLink to SiteActivity::class.java)
        for ((link, screen) in links) {
            login.findViewById<View>(link).performClick()
            assertEquals(screen.name, shadowOf(login).nextStartedActivity.component!!.className)
        }
        val sent = recordBroadcasts(Constants.MESSAGE_BROWSE_STORE)
        login.findViewById<View>(R.id.browseLink).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(Constants.MESSAGE_BROWSE_STORE), sent)
        assertTrue(login.isFinishing)
    }
}
