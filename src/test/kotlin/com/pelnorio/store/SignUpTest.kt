/*
 * Checks what SignUpActivity does when its page goes to registerSuccess.page. It shows the secure
 * options, offering the touch ID item only when the biometric shadow reports it can authenticate,
 * sends MESSAGE_SIGN_UP_SUCCESS once, and finishes. Choosing passcode starts SecureCodeActivity
 * with type 0 and the email and password the page reported. Cancelling stores no credentials. The
 * about and terms links open InfoActivity, while tapLink gives false for the site root.
 */
package com.pelnorio.store

import android.hardware.biometrics.BiometricManager
import android.view.View
import com.pelnorio.store.models.SecureSession
import com.pelnorio.store.utils.Constants
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*

/** SignUpActivity. */
@RunWith(RobolectricTestRunner::class)
class SignUpTest : StoreTest() {
    private fun signUp(biometrics: Boolean): SignUpActivity {
        // The shadow's setCanAuthenticate decides whether the secure options include the touch ID
        // item.
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(biometrics)
        return Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
    }

    @Test
    fun registeredAccountGetsSecureOptionsThenSignUpSucceeds() {
        val successes = recordBroadcasts(Constants.MESSAGE_SIGN_UP_SUCCESS)
        val signUp = signUp(biometrics = false)
        val webView = webView(signUp)
        pageSays(webView, "STOREAPP:signUpEmail:new@pelnorio.test")
        pageSays(webView, "STOREAPP:signUpPassword:secret1")
        assertTrue(tapLink(webView, "$base/registerSuccess.page"))
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.touchIdItem).visibility)

        dialog.findViewById<View>(R.id.passcodeItem).performClick()
        idle()
        val secureCode = shadowOf(signUp).nextStartedActivity
        assertEquals(SecureCodeActivity::class.java.name, secureCode.component!!.className)
        // Type 0 is the create step. The username and password extras are the values from the
        // signUpEmail and signUpPassword messages.
        assertEquals(listOf(0, "new@pelnorio.test", "secret1"), with(secureCode) {
            listOf(getIntExtra("type", -1), getStringExtra("username"), getStringExtra("password")) })
        assertEquals(1, successes.size)
        assertTrue(signUp.isFinishing)
    }

    @Test
    fun termsLinksOpenInfoAndCancelStoresNoCredentials() {
        val successes = recordBroadcasts(Constants.MESSAGE_SIGN_UP_SUCCESS)
        val signUp = signUp(biometrics = true)
        val webView = webView(signUp)
        for (path in listOf("/aboutus", "/terms.html")) {
            assertTrue(tapLink(webView, "$base$path"))
            assertEquals(InfoActivity::class.java.name, nextScreen(signUp))
        }
        assertFalse(tapLink(webView, "$base/"))

        // Set to true first, so the test can see that cancelling the dialog turns it off.
        SecureSession.enableAutoBiometricLogin = true
        pageSays(webView, "STOREAPP:signUpEmail:new@pelnorio.test")
        tapLink(webView, "$base/registerSuccess.page")
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.touchIdItem).visibility)
        dialog.findViewById<View>(R.id.cancelButton).performClick()
        idle()
        assertFalse(dialog.isShowing)
        // After cancel the secure type is 18, automatic login is off, and no username is stored.
        assertEquals(listOf(18, false, null),
            listOf(SecureSession.secureType, SecureSession.enableAutoBiometricLogin, SecureSession.username))
        assertEquals(1, successes.size)
        assertTrue(signUp.isFinishing)
    }
}
