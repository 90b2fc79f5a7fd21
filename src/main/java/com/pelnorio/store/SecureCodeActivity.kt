package com.pelnorio.store

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.github.omadahealth.lollipin.lib.enums.KeyboardButtonEnum
import com.github.omadahealth.lollipin.lib.interfaces.KeyboardButtonClickedListener
import com.github.omadahealth.lollipin.lib.managers.LockManager
import com.github.omadahealth.lollipin.lib.views.KeyboardView
import com.github.omadahealth.lollipin.lib.views.PinCodeRoundView
import com.pelnorio.store.extensions.setupTint
import com.pelnorio.store.extensions.setUpLabel
import com.pelnorio.store.extensions.setupLink
import com.pelnorio.store.models.SECURE_TYPE_CODE
import com.pelnorio.store.models.SecureSession
import com.pelnorio.store.models.Session
import com.pelnorio.store.models.Theme
import com.pelnorio.store.utils.Constants

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.jsoup.Jsoup
import org.jsoup.nodes.Element

/**
 * This class shows the "secure code" screen.
 * This can be used in many ways depending
 * on the type of functionality expected (create/remove/authenticate/reset)
 */
class SecureCodeActivity : BaseActivity() {
    /**
     * This length limits input, sets the number of dots and fills the step texts.
     */
    private val defaultPinLength = 4

    // pincode type that will be handled
    // 0 = create, 1 = disable, 2 = change
    // 3 = confirm a newly created code
    // 4 = regular unlocking
    private var type = 4

    // secure code tracking (default is empty)
    private var pincode = ""

    // When re-creating it, this one will store the first entered pincode
    private var oldPinCode = ""

    // Number of unsuccessful secure code tries
    private var attempts = 1

    // Whether the login has already been retried once
    internal var triedLogin = false

    private var username: String? = null
    private var password: String? = null

    // Prevents handling a successful code more than once
    internal var isPincodeSuccess = false

    // lockmanager will track the secure code and handle its storage
    private var lockManager : LockManager<SecureCodeActivity>? = null

    // Closes this screen once the login broadcast is received
    private val messageReceiverLogin = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // This screen also receives the login broadcast it sends itself in navigateToMain.
            this@SecureCodeActivity.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_secure_code)
        findViewById<TextView>(R.id.pincodeTitle).setUpLabel(Session.siteName)

        val lbm = LocalBroadcastManager.getInstance(this)
        // The receiver is registered in onCreate and unregistered in onDestroy, so the two calls
        // must stay paired.
        lbm.registerReceiver(messageReceiverLogin, IntentFilter(Constants.MESSAGE_LOGIN))

        // With no "type" extra the screen starts in confirm mode (3), not unlock mode (4). With
        // oldPinCode still empty, the first four-digit entry can never match, so it falls back to
        // create mode.
        type = intent.getIntExtra("type", 3)
        username = intent.getStringExtra("username")
        password = intent.getStringExtra("password")

        lockManager = LockManager.getInstance() as LockManager<SecureCodeActivity>
        // The app lock must exist before appLock is used on the next lines.
        enableAppLockerIfDoesNotExist()

        // Set to default
        lockManager!!.appLock.setPinChallengeCancelled(false)

        val keyboardView = findViewById<KeyboardView>(R.id.pincodeKeyboardView)
        keyboardView.setKeyboardButtonClickedListener(object : KeyboardButtonClickedListener {
            override fun onKeyboardClick(keyboardButtonEnum: KeyboardButtonEnum) {

                // Once four digits are in, every further press is ignored, including clear, until
                // the code has been handled and the entry reset.
                if (pincode.length < defaultPinLength) {

                    // check the value that has been pressed
                    val pressedValue = keyboardButtonEnum.buttonValue

                    // check if delete button has been pressed, otherwise collect new value
                    if (pressedValue == KeyboardButtonEnum.BUTTON_CLEAR.buttonValue) {
                        // Clear on an empty entry leaves it empty.
                        pincode = if (pincode.length > 0) pincode.substring(0, pincode.length - 1) else ""
                    } else {
                        pincode += pressedValue
                    }

                    // set the new value and refresh view
                    setPincode(pincode)
                }
            }

            override fun onRippleAnimationEnd() {
                // The code is only checked after the ripple animation of the last key ends, so the
                // final dot is shown before the result.
                if (pincode.length == defaultPinLength) {
                    onPinCodeInputed()
                }
            }
        })

        // mark "forgot secure code" clickable and launch dialog at click
        val tvForgot = findViewById<TextView>(R.id.pincodeForgotTextView)
        tvForgot.setOnClickListener { showForgotDialog() }

        // set pin circle size to "defaultPinLength" pins
        val cv = findViewById<PinCodeRoundView>(R.id.pincodeRoundView)
        cv.setPinLength(defaultPinLength)

        // handle the header text based on the secure type
        // handle the forgotten secure code text link
        setStepText()
        setForgotTextVisibility()

        applyTheme()

        // Only the create step can be left with the close button. Closing also sends the login
        // broadcast.
        if (type == 0) { // creating a code can be left with the close button
            val close = findViewById<ImageView>(R.id.closeIcon)
            close.visibility = View.VISIBLE
        } else {
            val close = findViewById<ImageView>(R.id.closeIcon)
            close.visibility = View.GONE
        }

        findViewById<ImageView>(R.id.closeIcon).setOnClickListener { navigateToMain() }
    }

    private fun applyTheme() {

        val forgotTextView = findViewById<TextView>(R.id.pincodeForgotTextView)
        forgotTextView.setupLink(getString(R.string.login_secure_code_forgot_secure_code))

        findViewById<TextView>(R.id.pincodeStepTextView).setTextColor(Theme.menuColor)
        findViewById<ScrollView>(R.id.scrollContent).setBackgroundColor(Theme.navigationBarBackgroundColor)
        findViewById<KeyboardView>(R.id.pincodeKeyboardView).setTextColor(Theme.menuColor)
        val closeIcon = findViewById<ImageView>(R.id.closeIcon)
        closeIcon.setupTint()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregister since the activity is about to be closed
        val lbm = LocalBroadcastManager.getInstance(this)
        lbm.unregisterReceiver(messageReceiverLogin)
    }

    /**
     * Set the pincode and update UI calling up [PinCodeRoundView.refresh]
     * @param pincode current pincode string
     */
    private fun setPincode(pincode: String) {
        this.pincode = pincode
        findViewById<PinCodeRoundView>(R.id.pincodeRoundView).refresh(pincode.length)
    }

    /**
     * showForgotDialog
     *
     *
     * Show up the "forgot your secure code" dialog
     */
    private fun showForgotDialog() {
        val builder = AlertDialog.Builder(this)
            .setMessage(R.string.login_secure_code_forgot_dialog_message)
            .setPositiveButton(android.R.string.ok,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        dialog.dismiss()
                        // -11 marks a forgotten code for the caller.
                        finishWithResultCode(-11)
                    }

                })
            .setNegativeButton(android.R.string.cancel, null)
        builder.create().show()
    }

    /**
     * This is the behavior of Secure code types based on the type
     */
    protected fun onPinCodeInputed() {
        when (type) {
            0 -> {
                // The first entry is kept and the screen switches to confirm mode. The code is
                // only stored once the second entry matches.
                oldPinCode = pincode // First write pin code.
                setPincode("")
                type = 3
                setStepText()
                setForgotTextVisibility()
            }
            // if confirming a new secure code => store it and call success
            3 -> if (pincode == oldPinCode) {
                lockManager!!.appLock.setPasscode(pincode)
                onPinCodeSuccess()
            } else {
                // On a mismatch both entries are dropped and the user starts again from create
                // mode.
                oldPinCode = ""
                setPincode("")
                type = 0
                setStepText()
                setForgotTextVisibility()
                onPincodeError()
            }
            // if disabling secure code => remove the stored one
            1 -> {
                if (lockManager!!.appLock.checkPasscode(pincode)) {
                    // remove passcode is pressed
                    lockManager!!.appLock.passcode = null
                    onPinCodeSuccess()
                } else {
                    // the secure code is wrong
                    onPincodeError()
                }
            }
            // if changing secure code => check the current one, then create a new one
            2 -> if (lockManager!!.appLock.checkPasscode(pincode)) {
                // The type changes to 0 before onPinCodeSuccess runs. That call therefore neither
                // logs in nor finishes, and the screen continues as a create step for the new
                // code.
                type = 0
                setStepText()
                setForgotTextVisibility()
                setPincode("")
                onPinCodeSuccess()
            } else {
                onPincodeError()
            }
            // if unlocking with the secure code => check if the code is right
            4 -> if (lockManager!!.appLock.checkPasscode(pincode)) {
                onPinCodeSuccess()
            } else {
                onPincodeError()
            }
        }
    }

    /**
     * Handle the visibility of the
     * text "Forgot your secure code?"
     */
    private fun setForgotTextVisibility() {
        // This is called after every type change, so the link follows the current step.
        findViewById<TextView>(R.id.pincodeForgotTextView).visibility = if (lockManager!!.appLock.shouldShowForgot(type)) View.VISIBLE else View.GONE
    }

    private fun onPinCodeSuccess() {
        // Only the first success logs in or finishes. The flag is cleared again only when the
        // login finally fails, which allows a new attempt.
        if (!isPincodeSuccess) {
            when (type) {
                4 -> {
                    doLogin(true)
                    setPincode("")
                }
                3 -> finishWithResultCode(Activity.RESULT_OK)
                else -> return
            }
        }
        isPincodeSuccess = true
    }

    /**
     * Animate the secure code pad if user enter a wrong secure code
     * and record that attempt
     */
    private fun onPincodeError() {
        // Attempts start at 1, so the limit of 6 in unlock mode is reached on the fifth wrong
        // code.
        attempts++
        val t = object : Thread() {
            override fun run() {
                setPincode("")
                findViewById<PinCodeRoundView>(R.id.pincodeRoundView).refresh(0)
                val shake = AnimationUtils.loadAnimation(this@SecureCodeActivity, R.anim.shake)
                findViewById<KeyboardView>(R.id.pincodeKeyboardView).startAnimation(shake)
            }
        }
        // The Thread is never started. It is only used as a Runnable on the UI thread, so the
        // views can be touched here.
        runOnUiThread(t)
        // if secure code is wrong more than 5 times => finish with error code
        if (4 == type && attempts >= 6) {
            val builder = AlertDialog.Builder(this)
                .setMessage(R.string.login_secure_code_error_dialog_message)
                .setPositiveButton(android.R.string.ok,
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            dialog.dismiss()
                            finishWithResultCode(Activity.RESULT_CANCELED)
                        }
                    })
            // The dialog is not cancelable, so dismissing it always ends the screen with
            // RESULT_CANCELED.
            builder.setCancelable(false).show()
        }
    }


    /**
     * close current activity and return with result code
     * @param resultCode activity ended result code
     * -11 -> Forgot my secure pin
     * -1  -> RESULT_OK    -> continue
     * 0   -> RESULT_CANCELED
     */
    private fun finishWithResultCode(resultCode: Int) {
        // Any result other than OK, including -11 for a forgotten code, turns off automatic
        // biometric login. The isFinishing check stops finish from being called twice.
        if (Activity.RESULT_OK != resultCode) {
            SecureSession.enableAutoBiometricLogin = false
            if (!isFinishing) {
                setResult(resultCode)
                finish()
            }
        } else {
            // once the pincode is created, we need to auto login and hide secure code
            SecureSession.enableAutoBiometricLogin = true
            // The OK path requires both "username" and "password" extras. A missing one throws
            // here.
            SecureSession.saveUsernameAndPassword(username!!, password!!)
            SecureSession.secureType = SECURE_TYPE_CODE
            // The OK path sets no result. It closes through the login broadcast instead.
            navigateToMain()
        }
    }

    /**
     * Broadcast the login message and close this screen
     */
    internal fun navigateToMain() {
        val lbm = LocalBroadcastManager.getInstance(this)
        lbm.sendBroadcast(Intent(Constants.MESSAGE_LOGIN))
        if (!isFinishing) {
            finish()
        }
    }

    /**
     * Perform the login and redirect to main screen if it's successfull
     */
    internal fun doLogin(showProgress:Boolean) {

        if (showProgress) {
            showProgressIndicatorInternal(R.string.login_progress_message)
        }

        // sign in with the stored username and password
        Session.signin(SecureSession.username!!, SecureSession.password!!, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onLoginFailed()
            }

            fun onLoginFailed() {
                // The first failure retries once, without showing progress again. triedLogin is
                // never reset, so any later failure goes straight to the alert.
                if (!triedLogin) {
                    doLogin(false)
                    triedLogin = true
                }else{
                // Clearing the flag lets a correct code start another login.
                isPincodeSuccess = false
                runOnUiThread {
                    hideProgressIndicatorInternal()
                    showAlert(R.string.login_error_message, null)
                }
            }
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    response.close()
                    hideProgressIndicatorInternal()

                    // Needs to run on UI thread since it calls directly
                    // to the interface chain for updating the UI
                    runOnUiThread {
                        // Set the session cookie
                        if (response.priorResponse?.request?.url != null) {
                            // The name is read from the cookies of the request that came before
                            // any redirect.
                            Session.parseNameFromCookies(response.priorResponse?.request?.url!!)
                        }

                        SecureSession.enableAutoBiometricLogin = true

                        SecureSession.saveUsernameAndPassword(SecureSession.username!!, SecureSession.password!!)

                        navigateToMain()
                    }
                } else if (response.code == 403) {
                    // A 403 page is parsed for its _csrf input, and that token is stored for the
                    // retry. The body can only be read once.
                    val doc = Jsoup.parse(response.body?.string())
                    val csrf: Element? = doc.select("input[name='_csrf']").first()
                    if (csrf != null){
                        Session.token = csrf.attr("value")
                    }
                    // A 403 is treated as a failed login, so it uses the single retry.
                    onLoginFailed()
                }else{
                    response.close()
                    // Any other error status is a failed login as well.
                    onLoginFailed()
                }
            }
        })
    }

    /**
     * clearRememberedData
     *
     *
     * clear data from secure preferences
     */
    private fun clearRememberedData() {
        SecureSession.clearSession()
    }


    /**
     * Enables the Lock manager (secure code) if does not exists
     */
    private fun enableAppLockerIfDoesNotExist() {
        // If app locker does not exists, this enables the locker
        if (lockManager!!.appLock == null) {
            lockManager!!.enableAppLock(this, SecureCodeActivity::class.java)
        }
    }


    /**
     * fills in the header text based on the pincode type
     */
    fun setStepText() {
        // An unknown type leaves the step text empty.
        var stepText: String? = null
        when (type) {
            0 -> stepText = getString(R.string.pin_code_step_create, defaultPinLength)
            3 -> stepText = getString(R.string.pin_code_step_enable_confirm, defaultPinLength)
            4 -> stepText = getString(R.string.pin_code_step_unlock, defaultPinLength)
            1 -> stepText = getString(R.string.pin_code_step_disable, defaultPinLength)
            2 -> stepText = getString(R.string.pin_code_step_change, defaultPinLength)
        }
        // after setting the new title based on the type the view will show it
        findViewById<TextView>(R.id.pincodeStepTextView).text = stepText
    }
}
