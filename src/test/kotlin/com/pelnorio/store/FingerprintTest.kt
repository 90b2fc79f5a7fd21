/*
 * Checks biometric sign-in on the login screen. Before each test, credentials are stored with the
 * fingerprint secure type. biometrics sets whether the shadowed BiometricManager reports that it
 * can authenticate. A successful prompt signs in with the stored credentials and turns auto
 * biometric login on. A prompt error turns it off and keeps the screen open, and without
 * biometrics the icon is hidden.
 */
package com.pelnorio.store

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.view.View
import android.widget.ImageView
import com.pelnorio.store.models.SECURE_TYPE_FINGERPRINT
import com.pelnorio.store.models.SecureSession
import com.pelnorio.store.models.Session
import org.junit.Before
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

class FingerprintTest : StoreTest() {
    @Before
    fun setUp() {
        storeCredentials(SECURE_TYPE_FINGERPRINT)
    }

    private fun biometrics(available: Boolean) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)
        Shadow.extract<ShadowBiometricManager>(manager).setCanAuthenticate(available)
    }

    @Test
    fun fingerprintSignsInWithStoredCredentials() {
        biometrics(true)
        val login = openLogin()
        val icon = login.findViewById<ImageView>(R.id.biometricIV)
        assertEquals(View.VISIBLE, icon.visibility)
        icon.performClick()
        idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // Sign-in finishes asynchronously, so the test waits for the login screen to finish.
        waitFor("sign-in with the stored credentials") { login.isFinishing }
        assertEquals("Ana", Session.userName)
        assertTrue(SecureSession.enableAutoBiometricLogin)
    }

    @Test
    fun promptErrorTurnsAutoLoginOffAndIconNeedsBiometrics() {
        biometrics(true)
        SecureSession.enableAutoBiometricLogin = true
        // With auto login on, a prompt session is already current when the screen opens, so the
        // error is sent without tapping the icon.
        val login = openLogin()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        idle()
        assertFalse(SecureSession.enableAutoBiometricLogin)
        assertFalse(login.isFinishing)

        biometrics(false)
        // Once biometrics are unavailable, a new login screen sets the icon to GONE.
        assertEquals(View.GONE, openLogin().findViewById<View>(R.id.biometricIV).visibility)
    }
}
