/*
 * Holds the app's login session as one process-wide object. The store's base address, user names,
 * cookie string and site branding live in three private SharedPreferences files, read and written
 * through context, which must be assigned before any of them work. Sign-in, logout, password
 * reset, address checks and the sign-in page each build a request against the stored base address,
 * add a User-Agent taken from the package info, and send it asynchronously on one shared OkHttp
 * client that reports back through the caller's Callback. After a web sign-in,
 * parseNameFromCookies copies name cookies into the stored names that displayName and isLoggedIn
 * read.
 */
package com.pelnorio.store.models

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.webkit.CookieManager
import com.pelnorio.store.R
import com.pelnorio.store.utils.Utils
import com.pelnorio.store.utils.WebViewCookieHandler
import java.util.Arrays
import okhttp3.Callback
import okhttp3.ConnectionSpec
import okhttp3.Cookie
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor

object Session {
    var userName: String? = null
    var context: Context? = null
    var token: String = ""
    var signUpEmail: String = ""
    var signUpPassword: String = ""

    /**
     * Logs request and response headers only, with the Cookie and Set-Cookie values hidden from
     * the log.
     */
    private val logging = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.HEADERS
        redactHeader("Cookie")
        redactHeader("Set-Cookie")
    }
    /**
     * One client serves every request here; it keeps cookies through WebViewCookieHandler and
     * accepts modern or compatible TLS as well as plain http connections.
     */
    private val client = OkHttpClient.Builder().addInterceptor(logging).cookieJar(WebViewCookieHandler()).
            connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT)).build()

    /**
     * Read from the base_url_name file on each access, and null when unset or empty; setting it
     * calls Utils.clearCookies before storing value.toString().
     */
    var baseUri: Uri?
        get() = getBaseUrl()
        set(value) {
            Utils.clearCookies()
            saveBaseUrl(value.toString())
        }

    /**
     * Stored in store_session, so clearSession erases it; assigning null or an empty string
     * removes the key.
     */
    private var firstName: String?
        get() = getStringPreference("first_name")
        set(value) = saveStringPreference("first_name", value)

    private var lastName: String?
        get() = getStringPreference("last_name")
        set(value) = saveStringPreference("last_name", value)

    /**
     * Joins both names when each is non-empty, e.g. given "Sam" and family "Lee" gives "Sam Lee";
     * with either missing it falls back to userName, and to null when that is empty too.
     */
    val displayName: String?
        get() = when {
            firstName.isNullOrEmpty().not() && lastName.isNullOrEmpty().not() -> "$firstName $lastName"
            userName.isNullOrEmpty().not() -> userName
            else -> null
        }
    /**
     * Site branding lives in store_for_site_session, which clearSession leaves untouched, so it
     * survives a logout.
     */
    var siteName: String?
        get() = getStringPreferenceForSite("SITE_NAME")
        set(value) = saveStringPreferenceForSite("SITE_NAME", value)

    var logoUrl: String?
        get() = getStringPreferenceForSite("logo_url")
        set(value) = saveStringPreferenceForSite("logo_url", value)
    var cookie: String?
        get() = getStringPreference("store_cookie")
        set(value) = saveStringPreference("store_cookie", value)
    /**
     * Returns the empty string if reading the release name throws.
     */
    val androidVersion: String
        get() {
            return try {
                Build.VERSION.RELEASE
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
        }
    /**
     * True when userName holds any text; userName is kept only in memory, not in preferences.
     */
    val isLoggedIn: Boolean?
        get() = !userName.isNullOrEmpty()

    /**
     * With no context the write is skipped silently; a null or empty value deletes the key instead
     * of storing it.
     */
    private fun saveStringPreferenceForSite(key: String?, value: String?) {
        val sharedPref = context?.getSharedPreferences("store_for_site_session", Context.MODE_PRIVATE)
        val editor = sharedPref?.edit()
        if (value.isNullOrEmpty()) {
            editor?.remove(key)
        } else {
            editor?.putString(key, value)
        }
        editor?.apply()
    }

    private fun getStringPreferenceForSite(key: String): String? {
        val sharedPref = context?.getSharedPreferences("store_for_site_session", Context.MODE_PRIVATE)
        return sharedPref?.getString(key, null)
    }

    /**
     * Same rules as the site variant, but against store_session, the file clearSession wipes.
     */
    private fun saveStringPreference(key: String, value: String?) {
        val sharedPref = context?.getSharedPreferences("store_session", Context.MODE_PRIVATE)
        val editor = sharedPref?.edit()
        if (value.isNullOrEmpty()) {
            editor?.remove(key)
        } else {
            editor?.putString(key, value)
        }
        editor?.apply()
    }

    private fun getStringPreference(key: String): String? {
        val sharedPref = context?.getSharedPreferences("store_session", Context.MODE_PRIVATE)
        return sharedPref?.getString(key, null)
    }

    /**
     * Turns the stored string into a Uri; a missing or empty entry, or no context, yields null.
     */
    private fun getBaseUrl(): Uri? {
        val sharedPref = context?.getSharedPreferences("base_url_name", Context.MODE_PRIVATE)
        val baseUrl: String? = sharedPref?.getString("BASE_URL", null)
        if (baseUrl.isNullOrEmpty().not()) return Uri.parse(baseUrl)
        return null
    }

    private fun saveBaseUrl(url: String?) {
        val sharedPref = context?.getSharedPreferences("base_url_name", Context.MODE_PRIVATE)
        val editor = sharedPref?.edit()
        if (url.isNullOrEmpty()) {
            editor?.remove("BASE_URL")
        } else {
            editor?.putString("BASE_URL", url)
        }
        editor?.apply()
    }

    /**
     * Only store_session is cleared, so the base address and site branding stay. Throws
     * NullPointerException when context is null, and userName is reset only after the clear
     * succeeds.
     */
    fun clearSession() {
        val sharedPref = context?.getSharedPreferences("store_session", Context.MODE_PRIVATE)
        sharedPref?.edit()?.clear()?.apply() ?: throw NullPointerException()
        userName = null
    }


    private fun baseUriWithPath(path: String): Uri {
        return Uri.parse(baseUri.toString()).buildUpon().path(path).build()
    }

    private fun requestBuilderForEndpoint(endpoint: String): Request.Builder {
        val builder = Request.Builder()
        builder.url(baseUriWithPath(endpoint).toString())

        return builder
    }

    /**
     * Builds e.g. "App/1.4.27 (Android 13 sdk 33, model)" from app name, versionName, versionCode,
     * release and SDK; null when context or packageManager is null or the lookup fails, and
     * callers then send no User-Agent.
     */
    private val userAgentHeader: String?
        get() {
            try {
                context?.let {
                    return it.packageManager?.let { packageManager ->
                        val pInfo = packageManager.getPackageInfo(it.packageName, 0)
                        String.format("%s/%s.%s (Android %s sdk %s, %s)", it.getString(R.string.app_name),
                                pInfo.versionName, pInfo.versionCode,
                                androidVersion, Build.VERSION.SDK_INT, Build.MODEL)
                    }
                }
            } catch (e: PackageManager.NameNotFoundException){
                e.printStackTrace()
            }
            return null
        }

    /**
     * Posts a form login with remember-me on and the current token as _csrf, so token must hold
     * what the server expects before calling; callback runs on an OkHttp worker thread.
     */
    fun signin(username: String, password: String, callback: Callback) {
        val formBody = FormBody.Builder()
                .add("j_username", username)
                .add("j_password", password)
                .add("spring_security_remember_me", "true")
                .add("_spring_security_remember_me", "on")
                .add("operator", "false")
                .add("spring-security-redirect", "/home")
                .add("_csrf", token)
                .build()
        val builder = requestBuilderForEndpoint("j_web_application_check")
        builder.post(formBody)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
        userAgentHeader?.let {
            builder.addHeader("User-Agent", it)
        }
        client.newCall(builder.build()).enqueue(callback)
    }

    /**
     * Sends only the _csrf token; stored names are not cleared here, clearSession does that.
     */
    fun logout(callback: Callback) {
        val formBody = FormBody.Builder()
                .add("_csrf", token)
                .build()
        val builder = requestBuilderForEndpoint("j_web_application_logout")
        builder.post(formBody)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")

        userAgentHeader?.let {
            builder.addHeader("User-Agent", it)
        }
        client.newCall(builder.build()).enqueue(callback)
    }

    fun forgotPassword(username: String, callback: Callback) {
        val formBody = FormBody.Builder()
                .add("username", username)
                .add("operator", "false")
                .add("_csrf", token)
                .build()

        val builder = Request.Builder()
        baseUri?.buildUpon()?.appendPath("password")
                ?.appendPath("forgotten.page")?.toString()?.let {
                    builder.url(it)
                } ?: throw NullPointerException()

        builder.post(formBody)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")

        userAgentHeader?.let {
            builder.addHeader("User-Agent", it)
        }

        client.newCall(builder.build()).enqueue(callback)
    }

    fun checkIfValidBaseUrl(urlString: String, callback: Callback) {
        val uri = Uri.parse(urlString).buildUpon()
                ?.path("store")?.build()

        val builder = Request.Builder()
        builder.url(uri.toString())

        userAgentHeader?.let {
            builder.addHeader("User-Agent", it)
        }

        client.newCall(builder.build()).enqueue(callback)
    }

    /**
     * GETs the root of the base address; throws NullPointerException when none is stored.
     */
    fun loadSignIn(callback: Callback) {
        val builder = Request.Builder()
        baseUri?.buildUpon()
                ?.path("/")?.toString()?.let {
                    builder.url(it)
                } ?: throw NullPointerException()

        userAgentHeader?.let {
            builder.addHeader("User-Agent", it)
        }

        client.newCall(builder.build()).enqueue(callback)
    }

    // Takes the user's name from the given_name / family_name cookies stored for the url.
    fun parseNameFromCookies(url: HttpUrl) {
        // Reads from the WebView cookie store, whose getCookie returns name=value pairs joined by
        // semicolons, or null when there are none.
        val cookieManager = CookieManager.getInstance()
        val cookies = cookieManager.getCookie(url.toString())

        cookies?.let {
            if (cookies.isNotEmpty())
                // Splits the string into single pairs and drops trailing empty pieces; any piece
                // Cookie.parse rejects throws NullPointerException and stops the loop.
                cookies.split(";".toRegex()).dropLastWhile { it.isEmpty() }
                        .map { Cookie.parse(url, it) ?: throw NullPointerException() }
                        .forEach {
                            if (it.name.equals("given_name")) {
                                // The given name is persisted and also becomes userName, which
                                // makes isLoggedIn true.
                                firstName = it.value
                                userName = firstName
                            }
                            if (it.name.equals("family_name")) {
                                lastName = it.value
                            }
                        }
        }
    }
}
