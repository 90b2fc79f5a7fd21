/*
 * Runs the app from its manifest launcher under Robolectric against the local store server and
 * prints what each screen shows. start() starts the server and builds the launcher activity
 * through setup(). It then loops: it drains the main looper, prints the screen with show, and
 * builds whichever activity that screen started next. show prints the class, whether the screen is
 * finishing, and the visible texts of the window and of each showing dialog, which texts walks
 * recursively. The server is stopped in finally, however the walk ends.
 */
package com.pelnorio.store

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import storeserver.StoreServer

/**
 * Starts the app in its host: Robolectric starts the manifest's Application and launcher
 * activity, with the stand-in store server running on this machine, follows the screens the app
 * opens and prints each one's class and visible texts. It does the host's part only.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = StoreServer(0, null).apply { start() }
        println("Stand-in store running at ${server.baseUrl}")
        try {
            val launcher = RuntimeEnvironment.getApplication().packageManager
                .getLaunchIntentForPackage("com.pelnorio.store")!!
            var activity: Activity = Robolectric.buildActivity(
                Class.forName(launcher.component!!.className).asSubclass(Activity::class.java), launcher).setup().get()
            while (true) {
                // Draining the main looper first lets posted work, such as callbacks or dialogs,
                // run before the screen is read.
                shadowOf(Looper.getMainLooper()).idle()
                show(activity)
                // nextStartedActivity removes the intent it returns, so each started screen is
                // followed once, and null ends the walk.
                val next: Intent = shadowOf(activity).nextStartedActivity ?: break
                // An intent without a component names no class to build here, so only its action
                // is printed and the walk stops.
                if (next.component == null) { println("(asked the system for: ${next.action})"); break }
                activity = Robolectric.buildActivity(
                    Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
            }
        } finally {
            server.stop()
        }
    }

    private fun show(activity: Activity) {
        println("Screen: ${activity.javaClass.simpleName}" + if (activity.isFinishing) " (finished)" else "")
        texts(activity.window.decorView)
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach {
            println("  dialog:")
            texts(it.window!!.decorView)
        }
    }

    private fun texts(view: View) {
        // A hidden view hides its whole subtree, so none of its children are visited.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            // An empty EditText is reported by its hint, so empty fields still appear in the
            // output.
            val text = if (view.text.isNullOrEmpty() && view is EditText) view.hint else view.text
            if (!text.isNullOrBlank()) println("  ${view.javaClass.simpleName}: $text")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { texts(view.getChildAt(it)) }
    }
}
