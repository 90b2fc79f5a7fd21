/*
 * Tests the passcode screen built on the lollipin lock: creating and confirming a code after
 * sign-in, and unlocking with stored credentials. It also covers a server error while unlocking,
 * changing a code, wrong codes that shake the keypad until the fifth cancels, and the forgot and
 * close actions. codeScreen starts the screen as LoginActivity does, with a type extra and the
 * demo credentials. In these tests type 0 creates a code, 2 changes one and 4 unlocks.
 */
package com.pelnorio.store

import android.app.Activity
import android.content.Intent
import android.view.View
import com.github.omadahealth.lollipin.lib.managers.LockManager
import com.github.omadahealth.lollipin.lib.views.KeyboardView
import com.github.omadahealth.lollipin.lib.views.PinCodeRoundView
import com.pelnorio.store.models.SECURE_TYPE_CODE
import com.pelnorio.store.models.SecureSession
import com.pelnorio.store.models.Session
import com.pelnorio.store.utils.Constants
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class SecureCodeTest : StoreTest() {

    /** Presses the keypad's keys ("c" is clear), letting each key's ripple end. */
    private fun press(screen: SecureCodeActivity, keys: String) {
        val keyboard = screen.findViewById<KeyboardView>(R.id.pincodeKeyboardView)
        for (key in keys) {
            val found = ArrayList<View>()
            // Keys are matched by content description: the digit itself, or clear for c. single()
            // fails if no key or several keys match.
            keyboard.findViewsWithText(found, if (key == 'c') "clear" else "$key", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
            found.single().performClick()
            idle()
        }
    }

    /** The passcode screen as LoginActivity starts it, with the passcode 2468 set. */
    private fun codeScreen(type: Int): SecureCodeActivity {
        // The passcode is set before the screen is built, so the unlock and change types have a
        // current code to check against.
        setPasscode("2468")
        val intent = Intent(RuntimeEnvironment.getApplication(), SecureCodeActivity::class.java)
            .putExtra("type", type).putExtra("username", DEMO_USER).putExtra("password", DEMO_PASSWORD)
        return Robolectric.buildActivity(SecureCodeActivity::class.java, intent).setup().get()
    }

    private fun setPasscode(code: String) {
        // StoreTest's reset guards appLock with ?., so it is reached here only after
        // enableAppLock.
        LockManager.getInstance().enableAppLock(RuntimeEnvironment.getApplication(), SecureCodeActivity::class.java)
        LockManager.getInstance().appLock.setPasscode(code)
    }

    @Test
    fun passcodeIsCreatedAndConfirmed() {
        val login = openLogin()
        signIn(login, DEMO_USER, DEMO_PASSWORD)
        waitForSecureOptions().findViewById<View>(R.id.passcodeItem).performClick()
        val screen = startedFrom(login, SecureCodeActivity::class.java)
        val create = screen.getString(R.string.pin_code_step_create, 4)
        assertEquals(create, screen.text(R.id.pincodeStepTextView))
        // A first run of four digits moves to the confirm step. The mismatched 1235 goes back to
        // the create step and stores nothing, so 12341234 then creates and confirms 1234 in one
        // go.
        press(screen, "1234")
        assertEquals(screen.getString(R.string.pin_code_step_enable_confirm, 4), screen.text(R.id.pincodeStepTextView))
        press(screen, "1235")
        assertEquals(create, screen.text(R.id.pincodeStepTextView))
        assertFalse(LockManager.getInstance().appLock.isPasscodeSet)

        press(screen, "12341234")
        assertTrue(LockManager.getInstance().appLock.checkPasscode("1234"))
        assertEquals(DEMO_USER, SecureSession.username)
        assertEquals(DEMO_PASSWORD, SecureSession.password)
        assertEquals(SECURE_TYPE_CODE, SecureSession.secureType)
        // Confirming also saves the credentials and the code type, turns on automatic biometric
        // login, and finishes both screens.
        assertTrue(SecureSession.enableAutoBiometricLogin)
        assertTrue(screen.isFinishing)
        assertTrue(login.isFinishing)
    }

    @Test
    fun passcodeIconUnlocksWithStoredCredentials() {
        // With credentials stored under the code type, the sign-in screen's biometric icon opens
        // the passcode screen at its unlock step.
        storeCredentials(SECURE_TYPE_CODE)
        setPasscode("2468")
        val login = openLogin()
        login.findViewById<View>(R.id.biometricIV).performClick()
        val screen = startedFrom(login, SecureCodeActivity::class.java)
        assertEquals(screen.getString(R.string.pin_code_step_unlock, 4), screen.text(R.id.pincodeStepTextView))

        press(screen, "2468")
        // The right code starts a network sign-in with the stored credentials, so the screen
        // finishes only after the store answers.
        waitFor("sign-in with the stored credentials") { screen.isFinishing }
        assertEquals("Ana", Session.userName)
        assertTrue(login.isFinishing)
    }

    @Test
    fun serverErrorOnUnlockShowsLoginErrorAndTheCodeCanBeEnteredAgain() {
        storeCredentials(SECURE_TYPE_CODE)
        val requests = AtomicInteger()
        val failing = failingStore(requests)
        val screen = codeScreen(4)
        press(screen, "2468")
        waitForAlert(R.string.login_error_message)
        // A 500 is retried once, so two requests reach the server before the alert. After OK the
        // same code can be pressed again and makes a third request.
        assertEquals("one retry", 2, requests.get())
        clickAlertOk()
        press(screen, "2468")
        waitFor("another sign-in") { requests.get() == 3 }
        failing.stop(0)
    }

    @Test
    fun changeChecksTheCurrentCodeThenCreatesAndConfirmsTheNewOne() {
        // The change type first asks for the current code 2468, then 13571357 creates and confirms
        // 1357 as the new code.
        val screen = codeScreen(2)
        press(screen, "2468")
        assertEquals(screen.getString(R.string.pin_code_step_create, 4), screen.text(R.id.pincodeStepTextView))
        press(screen, "13571357")
        assertTrue(LockManager.getInstance().appLock.checkPasscode("1357"))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun wrongCodesShakeAndTheFifthCancels() {
        val screen = codeScreen(4)
        val dots = screen.findViewById<PinCodeRoundView>(R.id.pincodeRoundView)
        val keyboard = screen.findViewById<KeyboardView>(R.id.pincodeKeyboardView)
        press(screen, "24c")
        // Clear removes the last digit, so 24 followed by c leaves one dot, and the next c empties
        // the field.
        assertEquals(1, dots.filledCount)
        press(screen, "c")
        repeat(5) { attempt ->
            press(screen, "1111")
            // Each wrong four-digit code empties the dots and adds one shake animation to the
            // keypad. Only the fifth raises the error alert, and its OK cancels the screen.
            assertEquals(0, dots.filledCount)
            assertEquals("shakes", attempt + 1, shadowOf(keyboard).animations.size)
            if (attempt < 4) assertNull(alertText())
        }
        assertEquals(screen.getString(R.string.login_secure_code_error_dialog_message), alertText())
        clickAlertOk()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun forgotEndsWithMinus11AndCloseLeavesCreate() {
        // Set beforehand, so the test can see the forgot action turn automatic biometric login
        // off.
        SecureSession.enableAutoBiometricLogin = true
        val unlock = codeScreen(4)
        unlock.findViewById<View>(R.id.pincodeForgotTextView).performClick()
        clickAlertOk()
        // Confirming forgot finishes the unlock screen with result code -11.
        assertEquals(-11, shadowOf(unlock).resultCode)
        assertTrue(unlock.isFinishing)
        assertFalse(SecureSession.enableAutoBiometricLogin)

        val create = codeScreen(0)
        // On the create step the forgot link is hidden, and the close icon sends MESSAGE_LOGIN
        // before finishing the screen.
        assertEquals(View.GONE, create.findViewById<View>(R.id.pincodeForgotTextView).visibility)
        val sent = recordBroadcasts(Constants.MESSAGE_LOGIN)
        create.findViewById<View>(R.id.closeIcon).performClick()
        idle()
        assertEquals(listOf(Constants.MESSAGE_LOGIN), sent)
        assertTrue(create.isFinishing)
    }
}
