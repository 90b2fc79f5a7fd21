/*
 * Exercises the sign-in screen against the store server that StoreTest starts. A good sign-in
 * shows the secure-options dialog, and cancelling it finishes the screen. Blank fields, a wrong
 * password and a failing server each raise an alert. An expired token is renewed and the sign-in
 * retried, and each link starts its screen or sends the browse broadcast.
 */
package com.pelnorio.store

import android.view.View
import android.widget.TextView
import com.pelnorio.store.models.SECURE_TYPE_CANCELED
import com.pelnorio.store.models.SecureSession
import com.pelnorio.store.models.Session
import com.pelnorio.store.utils.Constants
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

class LoginTest : StoreTest() {

    @Test
    fun signInShowsSecureOptionsAndCancelEndsLogin() {
        val login = openLogin()
        assertEquals("Pelnorio Demo Store", login.text(R.id.loginTitleTextView))
        // Opening the screen already fetched the store's token, since openLogin waits until the
        // sign-in page has been read.
        assertTrue(Session.token.isNotEmpty())
        signIn(login, DEMO_USER, DEMO_PASSWORD)
        val options = waitForSecureOptions()
        assertEquals(login.getString(R.string.login_secure_dialog_title), shadowOf(options).title.toString())
        assertEquals("Ana Pereira", Session.displayName)

        options.findViewById<View>(R.id.cancelButton).performClick()
        idle()
        assertEquals(SECURE_TYPE_CANCELED, SecureSession.secureType)
        assertTrue("closed by MESSAGE_LOGIN", login.isFinishing)
    }

    @Test
    fun missingFieldsWrongPasswordAndServerErrorAlert() {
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
        // No android.app.AlertDialog has been shown yet, so the secure options never appeared and
        // the error came as the dialog type that clickAlertOk expects.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
        ShadowDialog.getLatestDialog().dismiss()
        // failingStore repoints Session.baseUri to a server that answers 500, so even the correct
        // credentials fail. It is stopped by hand because StoreTest stops only its own server.
        val failing = failingStore()
        signIn(login, DEMO_USER, DEMO_PASSWORD)
        waitForAlert(R.string.login_error_message)
        failing.stop(0)
    }

    @Test
    fun expiredTokenIsRenewedAndSignInRetried() {
        val login = openLogin()
        // The store does not accept this token. Reaching the secure options shows the screen
        // fetched a fresh token and signed in again.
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
        // nextStartedActivity also removes the intent it returns, so each link is checked only
        // against the screen it started.
        for ((link, screen) in links) {
            login.findViewById<View>(link).performClick()
            assertEquals(screen.name, shadowOf(login).nextStartedActivity.component!!.className)
        }
        // The browse link starts no screen; instead it sends a local broadcast and closes the
        // sign-in screen.
        val sent = recordBroadcasts(Constants.MESSAGE_BROWSE_STORE)
        login.findViewById<View>(R.id.browseLink).performClick()
        idle()
        assertEquals(listOf(Constants.MESSAGE_BROWSE_STORE), sent)
        assertTrue(login.isFinishing)
    }
}
