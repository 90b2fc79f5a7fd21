package com.pelnorio.store.utils

import android.content.Context
import android.graphics.Color
import android.webkit.CookieManager
import com.pelnorio.store.App
import java.io.File
import java.io.IOException

object Utils {
    /**
     * Clears the WebView's cookies, which the app's HTTP client shares.
     */
    fun clearCookies() {
        val cookieManager = CookieManager.getInstance()
        cookieManager.removeAllCookies(null)
        cookieManager.flush()
    }

    /**
     * Scales each RGB channel by factor and keeps the alpha.
     */
    fun darkerColor(color: Int, factor: Float): Int {
        return Color.argb(
            Color.alpha(color),
            (Color.red(color) * factor).toInt().coerceIn(0, 255),
            (Color.green(color) * factor).toInt().coerceIn(0, 255),
            (Color.blue(color) * factor).toInt().coerceIn(0, 255)
        )
    }

    /**
     * "#aarrggbb", which Color.parseColor reads back.
     */
    fun hexColor(color: Int): String {
        return String.format("#%08x", color)
    }

    private fun file(name: String): File? {
        return App.appContext?.let { File(it.filesDir, name) }
    }

    fun fileExists(name: String): Boolean {
        return file(name)?.exists() ?: false
    }

    fun read(name: String): String {
        return file(name)?.readText() ?: ""
    }

    fun write(name: String, contents: String) {
        file(name)?.writeText(contents)
    }

    /**
     * The asset's text, or "" when there is none.
     */
    fun stringFromAsset(context: Context, name: String): String {
        return try {
            context.assets.open(name).bufferedReader().use { it.readText() }
        } catch (e: IOException) {
            ""
        }
    }
}
