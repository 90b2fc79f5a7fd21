package com.pelnorio.store

import android.webkit.ConsoleMessage
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

fun webView(activity: AppCompatActivity): WebView = activity.findViewById(R.id.webView)

/** What the page scripts do: a console line handed to the WebView's chrome client. */
fun pageSays(webView: WebView, message: String) {
    shadowOf(webView).webChromeClient!!.onConsoleMessage(ConsoleMessage(message, "lib.js", 1, ConsoleMessage.MessageLevel.LOG))
    idle()
}

/** The page following a link: the WebView asks its client whether to override the load. */
@Suppress("DEPRECATION")
fun tapLink(webView: WebView, url: String) = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url)

fun nextScreen(activity: AppCompatActivity) = shadowOf(activity).nextStartedActivity?.component?.className

/** Runs one of Session's store requests and returns the final page's text. */
fun storeCall(request: (Callback) -> Unit): String {
    val page = CompletableFuture<String>()
    request(object : Callback {
        override fun onFailure(call: Call, e: IOException) { page.completeExceptionally(e) }
        override fun onResponse(call: Call, response: Response) { page.complete(response.body!!.string()) }
    })
    return page.get(10, TimeUnit.SECONDS)
}
