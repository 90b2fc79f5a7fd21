/*
 * Routes app launch once the splash layout is shown. The routing is posted to run after onCreate
 * returns. It opens MainActivity if a store base URI is already set in Session, and SiteActivity
 * otherwise.
 */
package com.pelnorio.store

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import com.pelnorio.store.models.Session

class SplashScreenActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
        Handler().post {
            if ("com.pelnorio.customer".endsWith("VentiaFM") && !TextUtils.isEmpty(
                    "")) {
                Session.baseUri = Uri.parse("")
            }

            val intent = Intent(
                this,
                if (Session.baseUri != null) MainActivity::class.java else SiteActivity::class.java
            )
            // NEW_TASK with CLEAR_TASK empties the existing task, so the started activity becomes
            // the task root. SiteActivity relies on that isTaskRoot check.
            intent.addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            finish()

        }
    }
}
