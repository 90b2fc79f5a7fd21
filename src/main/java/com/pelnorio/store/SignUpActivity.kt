/*
 * Handles the pages reached by the web sign-up flow. Info pages open in a separate "Info"
 * activity. The registration success page opens a dialog for choosing how later logins are
 * secured. The choice is made with the credentials saved in Session.signUpEmail and
 * Session.signUpPassword. Each option that closes the dialog then calls finishSignUp, which
 * broadcasts success and closes the activity.
 */
package com.pelnorio.store

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.biometric.BiometricManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.button.MaterialButton
import com.pelnorio.store.models.SECURE_TYPE_CANCELED
import com.pelnorio.store.models.SECURE_TYPE_FINGERPRINT
import com.pelnorio.store.models.SecureSession
import com.pelnorio.store.models.Session
import com.pelnorio.store.utils.Constants

class SignUpActivity : WebActivity() {



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = ""
        applyTheme(false)
    }

    /**
     * Returns true when this activity has dealt with the URI, and false to leave it unhandled
     * here.
     */
    override fun handleUri(uri: Uri): Boolean {
        Log.i("tag", "path = ${uri.path!!}")
        // Paths are compared exactly, so a variant such as "/aboutus/" falls through to false.
        return if (uri.path == "/registerSuccess.page") {
            // Show the dialog
            showSecureDialog(Session.signUpEmail, Session.signUpPassword)
            true
        } else if (uri.path == "/aboutus" || uri.path == "/terms.html") {
            pushActivity("Info", uri)
            true
        } else {
            false
        }
    }

    /**
     * The local broadcast goes out before finish, so receivers registered through
     * LocalBroadcastManager hear of the sign-up even though this screen closes.
     */
    private fun finishSignUp() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(Constants.MESSAGE_SIGN_UP_SUCCESS))
        finish()
    }

    private fun showSecureDialog(username: String, password: String) {
        val view = layoutInflater.inflate(R.layout.dialog_login_options, null)
        // Because the dialog is not cancelable, back presses and outside taps cannot close it. The
        // user must pick fingerprint, passcode or cancel.
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.login_secure_dialog_title)
            .setView(view)
            .setCancelable(false)
            .create()

        val touchIdItem = view.findViewById<View>(R.id.touchIdItem)
        // The fingerprint option is offered only when canAuthenticate reports BIOMETRIC_SUCCESS.
        // Any other status hides it.
        val canUseBiometrics = BiometricManager.from(this).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
        if (canUseBiometrics) {
            touchIdItem.visibility = View.VISIBLE
            touchIdItem.setOnClickListener {
                dialog.dismiss()
                SecureSession.secureType = SECURE_TYPE_FINGERPRINT
                SecureSession.enableAutoBiometricLogin = true
                SecureSession.saveUsernameAndPassword(username, password)
                finishSignUp()
            }
        } else {
            touchIdItem.visibility = View.GONE
        }

        // SecureCodeActivity is started with the credentials as extras, then this activity
        // finishes straight away.
        view.findViewById<View>(R.id.passcodeItem).setOnClickListener {
            dialog.dismiss()
            navigateToSecureCode(0, username, password)
            finishSignUp()
        }

        val cancelButton = view.findViewById<MaterialButton>(R.id.cancelButton)
        cancelButton.setOnClickListener {
            dialog.dismiss()
            // Cancel records the choice and turns off automatic biometric login, and it saves no
            // credentials.
            SecureSession.secureType = SECURE_TYPE_CANCELED
            SecureSession.enableAutoBiometricLogin = false
            finishSignUp()
        }

        dialog.show()
    }

    /**
     * The chosen type and the credentials travel to SecureCodeActivity as the "type", "username"
     * and "password" extras.
     */
    private fun navigateToSecureCode(secureType: Int, username: String, password: String) {
        val intent = Intent(this, SecureCodeActivity::class.java)

        intent.putExtra("type", secureType)
        intent.putExtra("username", username)
        intent.putExtra("password", password)
        startActivityForResult(intent, SECURE_REQUEST_CODE)
    }

}
