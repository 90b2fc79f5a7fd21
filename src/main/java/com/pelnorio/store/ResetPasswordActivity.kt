/*
 * A WebActivity whose handleUri handles no links, always returning false.
 */
package com.pelnorio.store

import android.net.Uri

class ResetPasswordActivity : WebActivity() {
    override fun handleUri(uri: Uri): Boolean {
        return false
    }
}
