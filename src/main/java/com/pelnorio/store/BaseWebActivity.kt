/*
 * Base for web-page activities: on create it clears the title, themes the bars with a close icon
 * when the activity is not the task root, and re-themes whenever a local MESSAGE_THEME broadcast
 * arrives. The three-argument handleUri filters links and passes on only those on
 * Session.baseUri's host that differ from the model's current uri to the subclass's abstract
 * handleUri. pushActivity opens another activity chosen by a name taken from a link, handing the
 * uri over as the "url" extra.
 */
package com.pelnorio.store

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.WebView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pelnorio.store.models.Session
import com.pelnorio.store.ui.web.WebViewModel
import com.pelnorio.store.utils.Constants

abstract class BaseWebActivity : BaseActivity() {
    // apply theme change when a theme broadcast arrives
    private val messageReceiverTheme = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            intent.run {
                // A broadcast without the extra counts as not closeable, so the back or menu icon
                // is shown.
                val closeable = getBooleanExtra("closeable", false)
                applyTheme(closeable)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = ""

        applyTheme(!isTaskRoot)

        LocalBroadcastManager.getInstance(this).registerReceiver(
            messageReceiverTheme,
            IntentFilter(Constants.MESSAGE_THEME)
        )

    }

    protected fun pushActivity(name: String, uri: Uri): Boolean {
        Log.i("tag", "push Activity = $name, uri = $uri")
        // For example, "Info" maps to com.pelnorio.store.InfoActivity. Unknown names fall back to
        // WebActivity, so this always returns true.
        val activityClassPath = "com.pelnorio.store.${name}Activity"

        val clazz: Class<*> =
            try {
                Class.forName(activityClassPath)
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
                WebActivity::class.java
            }

        val intent = Intent(this, clazz)
        intent.putExtra("url", uri.toString())
        startActivity(intent)
        return true
    }
    /**
     * Builds className reflectively through a constructor taking a primitive double and this
     * activity's runtime class, passing 0 and this; any failure is printed and yields null.
     */
    fun objectOfClass(className: String): Any? {
        var objectOfClass: Any? = null
        try {
            val clazz = Class.forName(className)
            val con = clazz.getConstructor(Double::class.javaPrimitiveType, javaClass)
            objectOfClass = con.newInstance(0, this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return objectOfClass
    }

    abstract fun handleUri(uri: Uri): Boolean
    abstract fun onPageFinished(baseUrl: String, webView: WebView, model: WebViewModel)

    fun handleUri(uri: Uri, webview: WebView, model: WebViewModel) : Boolean {
        val uriString = uri.toString()

        // Returns false for the page already loaded and for links to another host. Both model.uri
        // and Session.baseUri must be set, or the !! throws.
        if ((uriString == model.uri!!.toString()) || (uri.host != Session.baseUri!!.host)) {
            Log.i("tag", "Unhandled Uri =$uri")
            return false
        }

        return handleUri(uri)
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy, matching the registration made after
        // super.onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiverTheme)

        super.onDestroy()
    }
}
