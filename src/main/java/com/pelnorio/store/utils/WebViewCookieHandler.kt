/*
 * Connects OkHttp's CookieJar to the WebView's CookieManager. Cookies from a response are written
 * under the response URL. For a request, the stored header string for its URL is split on ";" and
 * each pair is parsed against that URL, and pairs that fail to parse are dropped.
 */
package com.pelnorio.store.utils

import android.webkit.CookieManager
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Keeps the HTTP client's cookies in the WebView's CookieManager, so both share one session.
 */
class WebViewCookieHandler : CookieJar {
    private val cookieManager: CookieManager
        get() = CookieManager.getInstance()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val urlString = url.toString()
        for (cookie in cookies) {
            cookieManager.setCookie(urlString, cookie.toString())
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val cookies = cookieManager.getCookie(url.toString())
        if (cookies.isNullOrEmpty()) return emptyList()
        return cookies.split(";").mapNotNull { Cookie.parse(url, it.trim()) }
    }
}
