/*
 * Asks the store to start a password reset for a username. The send button checks the trimmed
 * username, shows a progress dialog and calls Session.forgotPassword. Both OkHttp callbacks report
 * through onResult, which moves to the UI thread and hides the progress dialog. It then shows a
 * success alert whose button closes the screen, or an error alert that leaves the screen open for
 * another try. Back always closes the screen.
 */
package com.pelnorio.store

import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.pelnorio.store.extensions.setUpLabel
import com.pelnorio.store.extensions.setup
import com.pelnorio.store.models.Session
import com.pelnorio.store.models.Theme

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ForgotPasswordActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        findViewById<MaterialButton>(R.id.sendButton).setOnClickListener {
            sendRequest()
        }

        applyTheme()
    }

    private fun applyTheme() {
        findViewById<TextView>(R.id.titleTextView).setUpLabel(getString(R.string.login_forgot_password))
        findViewById<MaterialButton>(R.id.sendButton).setup()
        findViewById<TextInputLayout>(R.id.usernameInputLayout).setup()
        findViewById<LinearLayout>(R.id.root).setBackgroundColor(Theme.navigationBarBackgroundColor)
    }

    private fun sendRequest() {
        val username = findViewById<TextInputEditText>(R.id.usernameInput).text.toString().trim()
        // A username of only spaces is empty after trim, so it is refused here before any request
        // is sent.
        if (TextUtils.isEmpty(username)) {
            showAlert(R.string.username_require, null)
            return
        }

        showProgressIndicatorInternal(R.string.forgot_password_progress)
        Session.forgotPassword(username, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onResult(false)
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is never read, so the response is closed at once to free its
                // connection; only the status decides the outcome.
                response.close()
                // Any non-2xx status is shown as the same error as a network failure in onFailure.
                onResult(response.isSuccessful)
            }
        })
    }

    private fun onResult(success: Boolean) {
        // OkHttp calls back on its own thread, and dialogs must be changed on the main thread.
        runOnUiThread {
            hideProgressIndicatorInternal()
            if (success) {
                showAlert(R.string.forgot_password_success, DialogInterface.OnClickListener { _, _ -> finish() })
            } else {
                showAlert(R.string.forgot_password_error, null)
            }
        }
    }

    override fun onBackPressed() {
        finish()
    }
}
