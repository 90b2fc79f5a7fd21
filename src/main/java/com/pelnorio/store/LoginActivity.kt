/*
 * Sign-in screen: on create it fetches the sign-in page, scrapes the site name, logo, _csrf token
 * and whether a register form exists, and wires the sign-in, sign-up, site change, forgot-password
 * and browse actions. A typed login goes through loginWithUsernamePassword to Session.signin; on
 * success, showSecureDialog lets the user choose biometrics, a passcode or neither. Biometric and
 * passcode logins reuse the credentials saved in SecureSession. Success is announced by a local
 * MESSAGE_LOGIN broadcast, which this activity also listens for to finish itself, as it does for
 * site change and sign-up messages.
 */
package com.pelnorio.store

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.github.omadahealth.lollipin.lib.managers.LockManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.squareup.picasso.Picasso
import com.pelnorio.store.extensions.setup
import com.pelnorio.store.extensions.setUpLabel
import com.pelnorio.store.extensions.setupLink
import com.pelnorio.store.models.SECURE_TYPE_CANCELED
import com.pelnorio.store.models.SECURE_TYPE_CODE
import com.pelnorio.store.models.SECURE_TYPE_FINGERPRINT
import com.pelnorio.store.models.SecureSession
import com.pelnorio.store.models.Session
import com.pelnorio.store.models.Theme
import com.pelnorio.store.utils.Constants
import com.pelnorio.store.utils.Utils
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.jsoup.Jsoup

/**
 * Request code used when SecureCodeActivity is started for a result.
 */
const val SECURE_REQUEST_CODE = 1

class LoginActivity : BaseActivity() {

    /**
     * Set on the first failure; nothing here clears it, so only the first failure while this
     * activity lives gets the silent retry.
     */
    internal var triedLogin = false
    /**
     * Built in onCreate and rebuilt in biometricAuthorize before each authenticate call.
     */
    private var biometricPrompt: BiometricPrompt? = null

    /**
     * This and the three receivers below all close the screen: after a site change, a completed
     * login, and the two sign-up messages.
     */
    private val messageReceiverSiteChanged = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }

    private val messageReceiverLogin = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }

    private val messageReceiverSignUp = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }

    private val messageReceiverSignUpSuccess = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(messageReceiverLogin,
                        IntentFilter(Constants.MESSAGE_LOGIN))
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(messageReceiverSiteChanged,
                        IntentFilter(Constants.MESSAGE_SITE_CHANGED))
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(messageReceiverSignUp,
                        IntentFilter(Constants.MESSAGE_SIGN_UP))
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(messageReceiverSignUpSuccess,
                        IntentFilter(Constants.MESSAGE_SIGN_UP_SUCCESS))

        findViewById<MaterialButton>(R.id.signInButton).setOnClickListener {
            doLogin()
        }

        findViewById<TextInputEditText>(R.id.passwordInput).setOnEditorActionListener { _, actionId, _ ->

            if (actionId == EditorInfo.IME_ACTION_GO) {
                // The keyboard's Go key on the password field submits just like the sign-in
                // button.
                doLogin()
            }
            // Returning false leaves the event unconsumed, so the default editor action still
            // runs.
            return@setOnEditorActionListener false
        }

        // Cached branding from Session is shown at once; the page fetch below may replace it.
        if (!TextUtils.isEmpty(Session.logoUrl)) {
            Picasso.get()
                    .load(Session.logoUrl)
                    .centerInside()
                    .fit()
                    .into(findViewById<ImageView>(R.id.logoImageView))
        }
        if (!TextUtils.isEmpty(Session.siteName)) {
            findViewById<TextView>(R.id.loginTitleTextView).setUpLabel(Session.siteName)
        }

        Utils.clearCookies()
        // The page is parsed inside the callback and only view updates go through runOnUiThread. A
        // network failure is ignored, leaving the cached branding in place.
        Session.loadSignIn(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val html = response.body?.string()
                    val doc = Jsoup.parse(html)
                    // Only a page with a non-empty title is used. If the site-logo div or its img
                    // is missing, siteName and logoUrl stay null and still overwrite the cached
                    // Session values.
                    if (!TextUtils.isEmpty(doc.title())) {
                        var siteName: String? = null
                        var logoUrl: String? = null
                        doc.select("div[id='site-logo']").first()?.select("img")?.first()?.apply {
                            logoUrl = attr("src")
                            siteName = attr("alt")
                        }
                        Session.siteName = siteName
                        Session.logoUrl = logoUrl
                        // The token is stored in Session.token only when the _csrf input exists;
                        // otherwise the old token stays.
                        doc.select("input[name='_csrf']").first()?.attr("value")?.apply {
                            Session.token = this
                        }
                        // The register link is only ever made visible here, never hidden, and only
                        // when the page contains a register-form element.
                        val registerForm = doc.select(".register-form").first()

                        runOnUiThread {
                            findViewById<TextView>(R.id.loginTitleTextView).setUpLabel(Session.siteName)
                            if (!TextUtils.isEmpty(logoUrl)) {
                                Picasso.get()
                                        .load(logoUrl)
                                        .centerInside()
                                        .fit()
                                        .into(findViewById<ImageView>(R.id.logoImageView))
                            }

                            if (registerForm != null) {
                                findViewById<TextView>(R.id.registerLink).visibility = View.VISIBLE
                            }
                        }
                    }
                } else {
                    // The unread body of an unsuccessful response is closed so the connection is
                    // released.
                    response.close()
                }
            }
        })

        findViewById<TextView>(R.id.changeSiteLink).setOnClickListener {
            changeSite()
        }
        if ("com.pelnorio.customer".endsWith("VentiaFM")) {
            findViewById<TextView>(R.id.changeSiteLink).visibility = View.GONE
        }

        findViewById<TextView>(R.id.forgotPasswordLink).setOnClickListener {
            forgotPassword()
        }

        findViewById<TextView>(R.id.browseLink).setOnClickListener {
            // Broadcasts MESSAGE_BROWSE_STORE locally and then closes the login screen.
            val intent = Intent(Constants.MESSAGE_BROWSE_STORE)
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            finish()
        }

        findViewById<TextView>(R.id.registerLink).setOnClickListener {
            onSignUp()
        }

        // Calls the no-argument overload below, not BaseActivity.applyTheme(closeable), so only
        // this screen's own views are styled.
        applyTheme()

        biometricPrompt = createBiometricPrompt()
        findViewById<ImageView>(R.id.biometricIV).setOnClickListener {
            biometricAuthorize()
        }

        // Must run after the prompt is built; see requireLoginWithSecureCode for the lock setup it
        // triggers.
        updateBiometricIcon()

        // The prompt opens by itself only after an earlier biometric success or choice set this
        // flag; any prompt error clears it again.
        if (SecureSession.enableAutoBiometricLogin) {
            biometricAuthorize()
        }
    }

    /**
     * The branches must match biometricAuthorize: passcode icon, fingerprint icon for
     * SECURE_TYPE_FINGERPRINT when biometrics are available, otherwise hidden.
     */
    private fun updateBiometricIcon() {
        findViewById<ImageView>(R.id.biometricIV).visibility = View.VISIBLE
        if (requireLoginWithSecureCode()) {
            findViewById<ImageView>(R.id.biometricIV).setImageResource(R.drawable.ic_passcode)
        } else if (SecureSession.secureType == SECURE_TYPE_FINGERPRINT
                && BiometricManager.from(this).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
            findViewById<ImageView>(R.id.biometricIV).setImageResource(R.drawable.ic_touch_id)
        } else {
            findViewById<ImageView>(R.id.biometricIV).visibility = View.GONE
        }
    }

    private fun biometricAuthorize() {
        // The passcode path passes type 4 (showSecureDialog passes 0), and SecureSession.username
        // and password must already be saved, or the !! throws.
        if (requireLoginWithSecureCode()) {
            navigateToSecureCode(4, SecureSession.username!!, SecureSession.password!!)
        } else if (SecureSession.secureType == SECURE_TYPE_FINGERPRINT
                && BiometricManager.from(this).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
            val promptInfo = createPromptInfo()
            // A fresh prompt replaces the one from onCreate before authenticating.
            biometricPrompt = createBiometricPrompt()
            biometricPrompt?.authenticate(promptInfo)
        }
    }

    private fun createBiometricPrompt(): BiometricPrompt {
        // The main executor delivers the callbacks on the UI thread, so they may touch views and
        // start the login directly.
        val executor = ContextCompat.getMainExecutor(this)

        val callback = object : BiometricPrompt.AuthenticationCallback() {

            override fun onAuthenticationSucceeded(
                result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                SecureSession.enableAutoBiometricLogin = true
                // isBiometric true makes a successful login finish at once instead of showing the
                // secure-options dialog again.
                loginWithUsernamePassword(SecureSession.username!!, SecureSession.password!!, true, true)
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                // Any error, including the user dismissing the prompt, disables the automatic
                // prompt on later launches.
                SecureSession.enableAutoBiometricLogin = false
            }
        }

        return BiometricPrompt(this, executor, callback)
    }

    private fun createPromptInfo(): BiometricPrompt.PromptInfo {
        // Negative button text is required by the builder, because device-credential fallback is
        // not enabled.
        return BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.login_biometric_dialog_title))
                .setSubtitle(getString(R.string.login_biometric_dialog_subtitle))
                .setConfirmationRequired(false)
                .setNegativeButtonText(getString(R.string.login_biometric_dialog_negative_button))
                .build()
    }

    private fun applyTheme() {
        findViewById<MaterialButton>(R.id.signInButton).setup()
        findViewById<TextView>(R.id.registerLink).setupLink(getString(R.string.login_register_now))
        findViewById<TextView>(R.id.forgotPasswordLink).setupLink(getString(R.string.login_forgot_password))
        findViewById<TextView>(R.id.browseLink).setupLink(getString(R.string.login_browse_store))

        // The whole screen uses the navigation bar background colour.
        findViewById<RelativeLayout>(R.id.root).setBackgroundColor(Theme.navigationBarBackgroundColor)

        findViewById<TextInputLayout>(R.id.passwordInputLayout).setup()
        findViewById<TextInputLayout>(R.id.usernameInputLayout).setup()
    }


    /**
     * This has a side effect. On first use it enables the app lock, so appLock is non-null
     * afterwards. It returns true only for SECURE_TYPE_CODE with a passcode already set.
     */
    private fun requireLoginWithSecureCode(): Boolean {
        if (LockManager.getInstance().appLock == null) {
            LockManager.getInstance().enableAppLock(
                    this,
                    SecureCodeActivity::class.java
            )
        }
        return if (SecureSession.isSecureRequired
                && SecureSession.secureType == SECURE_TYPE_CODE) {
            // appLock was enabled just above, so the null fallback only matters if enabling did
            // not take effect.
            LockManager.getInstance().appLock?.isPasscodeSet() ?: false
        } else {
            false
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must pick biometrics (SECURE_TYPE_FINGERPRINT),
     * passcode, or cancel (SECURE_TYPE_CANCELED). Only the biometric option saves the credentials
     * here.
     */
    private fun showSecureDialog(username: String, password: String) {
        val view = layoutInflater.inflate(R.layout.dialog_login_options, null)
        val dialog = AlertDialog.Builder(this)
                .setTitle(R.string.login_secure_dialog_title)
                .setView(view)
                .setCancelable(false)
                .create()

        val touchIdItem = view.findViewById<View>(R.id.touchIdItem)
        // The biometric row is offered only when BiometricManager reports it can authenticate now.
        if (BiometricManager.from(this).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
            touchIdItem.visibility = View.VISIBLE
            touchIdItem.setOnClickListener {
                dialog.dismiss()
                SecureSession.secureType = SECURE_TYPE_FINGERPRINT
                SecureSession.enableAutoBiometricLogin = true
                SecureSession.saveUsernameAndPassword(username, password)
                finishLogin()
            }
        } else {
            touchIdItem.visibility = View.GONE
        }

        view.findViewById<View>(R.id.passcodeItem).setOnClickListener {
            // The dialog stays open here; the credentials travel to SecureCodeActivity as extras
            // with type 0 instead of being saved.
            navigateToSecureCode(0, username, password)
        }
        view.findViewById<MaterialButton>(R.id.cancelButton).setOnClickListener {
            dialog.dismiss()
            // Cancel records that the user declined, clears auto biometric login and still
            // completes the login.
            SecureSession.secureType = SECURE_TYPE_CANCELED
            SecureSession.enableAutoBiometricLogin = false
            finishLogin()
        }
        dialog.show()
    }

    /**
     * The credentials are sent as plain extras; the result comes back under SECURE_REQUEST_CODE.
     */
    private fun navigateToSecureCode(type: Int, username: String, password: String) {
        val intent = Intent(this, SecureCodeActivity::class.java)
        intent.putExtra("type", type)
        intent.putExtra("username", username)
        intent.putExtra("password", password)
        startActivityForResult(intent, SECURE_REQUEST_CODE)
    }

    internal fun finishLogin() {
        // Only broadcasts; messageReceiverLogin in this same activity receives it and calls
        // finish.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(Constants.MESSAGE_LOGIN))
    }

    private fun onSignUp() {
        startActivity(Intent(this, SignUpActivity::class.java))
    }

    private fun changeSite() {
        startActivity(Intent(this, SiteActivity::class.java))
    }

    private fun forgotPassword() {
        startActivity(Intent(this, ForgotPasswordActivity::class.java))
    }

    /**
     * Signs in through Session.signin. isBiometric skips the secure-options dialog on success, and
     * showProgress is false for the silent retry because the indicator is already showing.
     */
    internal fun loginWithUsernamePassword(username: String, password: String, isBiometric: Boolean, showProgress: Boolean) {
        if (showProgress) {
            showProgressIndicatorInternal(R.string.login_progress_message)
        }

        Session.signin(username,
                password,
                object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        onLoginFailed()
                    }

                    override fun onResponse(call: Call, response: Response) {
                        if (response.isSuccessful) {
                            // The URL after any redirects decides the outcome, together with the
                            // page text.
                            val url = response.request.url
                            val responseString = response.body?.string()
                            runOnUiThread {
                                // Because && binds tighter than ||, this fails when the final path
                                // has none of the segments home, store or acceptterms.page, or
                                // when the body holds the localized error message. For example,
                                // /app/home passes the first test and /login fails it.
                                if (!url.pathSegments.contains("home") && !url.pathSegments.contains("store") && !url.pathSegments.contains("acceptterms.page") || responseString!!.contains(getString(R.string.login_error_message))) {
                                    onLoginFailed()
                                    return@runOnUiThread
                                }
                                hideProgressIndicatorInternal()
                                // priorResponse is the response before the last redirect; its
                                // request URL is passed to Session.parseNameFromCookies.
                                val originalUrl = response.priorResponse?.request?.url
                                if (originalUrl != null) {
                                    Session.parseNameFromCookies(originalUrl)
                                }

                                // Typed logins clear the stored secure session first, so the user
                                // chooses a secure option afresh.
                                if (isBiometric) {
                                    finishLogin()
                                } else {
                                    SecureSession.clearSession()
                                    showSecureDialog(username, password)
                                }
                            }
                        } else if (response.code == 403) {
                            // A 403 page carries a new _csrf token; it is stored in Session.token
                            // before onLoginFailed, so the silent retry starts after the token has
                            // been updated.
                            val doc = Jsoup.parse(response.body?.string())
                            doc.select("input[name='_csrf']").first()?.apply {
                                Session.token = this.attr("value")
                            }
                            onLoginFailed()
                        } else {
                            // Other non-success codes are a failed login as well.
                            response.close()
                            onLoginFailed()
                        }
                    }

                    // Retries once silently before reporting the failure.
                    fun onLoginFailed() {
                        // Can be called on the HTTP callback thread or from inside runOnUiThread,
                        // so the alert path posts to the UI thread itself.
                        if (!triedLogin) {
                            triedLogin = true
                            loginWithUsernamePassword(username, password, isBiometric, false)
                        } else {
                            runOnUiThread {
                                hideProgressIndicatorInternal()
                                showAlert(R.string.login_error_message, null)
                            }
                        }
                    }
                })
    }

    private fun doLogin() {
        // Both fields are trimmed, so "  abc " is sent as "abc"; a field of only spaces counts as
        // empty.
        val username = findViewById<TextInputEditText>(R.id.usernameInput).text.toString().trim()
        val password = findViewById<TextInputEditText>(R.id.passwordInput).text.toString().trim()
        if (TextUtils.isEmpty(username)) {
            showAlert(R.string.username_require, null)
            return
        }
        if (TextUtils.isEmpty(password)) {
            showAlert(R.string.login_password_require, null)
            return
        }

        // isBiometric is false, so a successful login leads to the secure-options dialog.
        loginWithUsernamePassword(username, password, false, true)
    }

    override fun onDestroy() {
        // All four receivers registered in onCreate are removed before super.onDestroy.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiverLogin)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiverSignUp)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiverSiteChanged)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiverSignUpSuccess)
        super.onDestroy()
    }
}
