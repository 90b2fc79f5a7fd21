/*
 * Checks the forgot-password screen reached through the sign-in screen's link. A known username
 * leads to a success alert, and pressing OK on it finishes the screen. An unknown or blank
 * username raises an alert and leaves the screen open so another name can be sent.
 */
package com.pelnorio.store

import android.view.View
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class ForgotPasswordTest : StoreTest() {

    /** Opened from the sign-in screen, as the app does (which also fetches the store's token). */
    private fun openForgot(): ForgotPasswordActivity {
        val login = openLogin()
        login.findViewById<View>(R.id.forgotPasswordLink).performClick()
        // The screen is built from the very intent the sign-in screen started, so it gets whatever
        // extras that screen put in it.
        return startedFrom(login, ForgotPasswordActivity::class.java)
    }

    private fun send(forgot: ForgotPasswordActivity, username: String) {
        forgot.findViewById<TextView>(R.id.usernameInput).text = username
        forgot.findViewById<View>(R.id.sendButton).performClick()
    }

    @Test
    fun knownUsernameGetsResetLink() {
        val forgot = openForgot()
        send(forgot, DEMO_USER)
        waitForAlert(R.string.forgot_password_success)
        clickAlertOk()
        assertTrue(forgot.isFinishing)
    }

    @Test
    fun unknownOrEmptyUsernameAlerts() {
        val forgot = openForgot()
        send(forgot, "nobody@pelnorio.test")
        waitForAlert(R.string.forgot_password_error)
        // Dismissing the error alert matters because alertText reads only the latest dialog still
        // showing. Without this the blank-name check could not tell the new alert from the old
        // one.
        ShadowDialog.getLatestDialog().dismiss()
        send(forgot, "  ")
        waitForAlert(R.string.username_require)
    }
}
