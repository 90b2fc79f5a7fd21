/*
 * Full-screen offline notice started by BaseActivity when the network drops. It styles its icon,
 * message and background from Theme and closes itself once a connection returns.
 */
package com.pelnorio.store

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.pelnorio.store.extensions.setupOfflineMessage
import com.pelnorio.store.extensions.setupTint
import com.pelnorio.store.models.Theme

class OfflineActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_offline)
        applyTheme()

    }

    private fun applyTheme() {
        findViewById<AppCompatImageView>(R.id.icon).setupTint()
        findViewById<TextView>(R.id.message).setupOfflineMessage(getString(R.string.offline_message))
        findViewById<LinearLayout>(R.id.root).setBackgroundColor(Theme.navigationBarBackgroundColor)
    }

    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        // super still runs, so the refresh broadcast goes out before this screen finishes.
        super.onNetworkConnectionChanged(isConnected)
        if (isConnected) {
            finish()
        }
    }

}
