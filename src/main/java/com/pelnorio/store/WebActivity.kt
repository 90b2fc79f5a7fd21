/*
 * Hosts one WebFragment under a toolbar with an up arrow, passing an optional "url" intent extra
 * on to the fragment as its "url" argument. The fragment is registered under the tag "TAG", which
 * currentFragment later uses to find it, and up navigation just finishes the activity.
 */
package com.pelnorio.store

import android.os.Bundle
import android.text.TextUtils
import android.webkit.WebView

import androidx.appcompat.widget.Toolbar

import com.pelnorio.store.ui.web.WebFragment
import com.pelnorio.store.ui.web.WebViewModel

@Suppress("FINITE_BOUNDS_VIOLATION_IN_JAVA")
abstract class WebActivity: BaseWebActivity() {
    // The toolbar and fragment_container of activity_base, or a layout that includes it.
    protected open val contentLayout = R.layout.activity_base

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(contentLayout)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val url = intent.getStringExtra("url")
        val fragment = WebFragment()
        // A missing or empty extra leaves the fragment with no arguments at all.
        if (!TextUtils.isEmpty(url)) {
            val args = Bundle()
            args.putString("url", url)
            fragment.arguments = args
        }
        // replace removes any fragment already in the container, such as one restored after
        // recreation, so only one fragment carries the tag.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, "TAG")
            .commit()
    }

    fun currentFragment(): WebFragment? {
        return supportFragmentManager.findFragmentByTag("TAG") as WebFragment?
    }

    override fun onPageFinished(url: String, webView: WebView, webViewModel: WebViewModel) {
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
