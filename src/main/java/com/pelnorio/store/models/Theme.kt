/*
 * Keeps the app's colour scheme in one shared instance whose values the companion exposes
 * read-only. When created, the instance loads theme.json through Utils if the file exists, without
 * saving it again. Calling update on the companion applies a store's style object, darkens the bar
 * colours by darkerFactor and writes the result back to theme.json. The next start therefore
 * begins from the last store theme.
 */
package com.pelnorio.store.models

import android.graphics.Color
import android.util.Log
import com.pelnorio.store.utils.Utils
import org.json.JSONException
import org.json.JSONObject

class Theme private constructor() {
    private val fileName = "theme.json"
    private val keyStyle = "style"
    private val keyMenuColor = "menuColor"
    private val keyNavigationBarTextColor = "navigationBarTextColor"
    private val keyMenuBackgroundColor = "menuBackgroundColor"
    private val keyMenuHeaderColor = "menuHeaderColor"
    private val keyMenuItemColor = "menuItemColor"
    private val keyNavigationBarBackgroundColor = "navigationBarBackgroundColor"
    /**
     * Multiplier passed to Utils.darkerColor for the navigation and status bar colours of a
     * freshly received theme.
     */
    private val darkerFactor = 0.8f

    /**
     * Defaults used until a theme loads; the bar colours start as white passed through
     * darkerColor.
     */
    private var statusBarBackgroundColor: Int = Utils.darkerColor(Color.parseColor("#ffffff"), darkerFactor)
    private var navigationBarTextColor: Int = Color.parseColor("#000000")
    private var navigationBarBackgroundColor: Int = Utils.darkerColor(Color.parseColor("#ffffff"), darkerFactor)
    private var menuColor: Int = Color.parseColor("#000000")
    private var menuItemColor: Int = Color.parseColor("#0c5f98")
    private var menuHeaderColor: Int = Color.parseColor("#ffffff")
    private var menuBackgroundColor: Int = Color.parseColor("#333333")

    companion object {
        private val instance: Theme = Theme()

        // Always passes saveIfNeeded true, so a successful update is darkened and written to
        // theme.json.
        fun update(jsonObject: JSONObject): Boolean? {
            return instance.update(jsonObject, true)
        }

        val statusBarBackgroundColor: Int
            get() = instance.statusBarBackgroundColor

        val navigationBarTextColor: Int
            get() = instance.navigationBarTextColor

        val navigationBarBackgroundColor: Int
            get() = instance.navigationBarBackgroundColor

        val menuColor: Int
            get() = instance.menuColor

        val menuItemColor: Int
            get() = instance.menuItemColor

        val menuHeaderColor: Int
            get() = instance.menuHeaderColor

        val menuBackgroundColor: Int
            get() = instance.menuBackgroundColor
    }

    init {
        load()
    }

    /**
     * Returns true once every colour is set. Returns false for a null object, a missing "style"
     * object or a colour string parseColor rejects; colours assigned before that failure keep
     * their new values. A null saveIfNeeded throws NullPointerException after the colours are set.
     */
    fun update(jsonObject: JSONObject?, saveIfNeeded: Boolean?): Boolean? {
        if (jsonObject == null) return false
        try {
            val style = jsonObject.getJSONObject(keyStyle)
            // theme.json holds the bar colour already darkened, so only the store's is darkened.
            val factor = if (saveIfNeeded == true) darkerFactor else 1f
            // Missing keys fall back to defaults that differ from the initial ones, e.g. an absent
            // menuColor gives #01b6ed rather than the starting black.
            menuColor = Color.parseColor(get(style, keyMenuColor, "#01b6ed"))
            navigationBarTextColor = Color.parseColor(get(style, keyNavigationBarTextColor, "#01b6ed"))
            menuBackgroundColor = Color.parseColor(get(style, keyMenuBackgroundColor, "#333333"))
            menuHeaderColor = Color.parseColor(get(style, keyMenuHeaderColor, "#ffffff"))
            menuItemColor = Color.parseColor(get(style, keyMenuItemColor, "#0c5f98"))
            navigationBarBackgroundColor = Utils.darkerColor(Color.parseColor(get(style, keyNavigationBarBackgroundColor,
                    "#ffffff")), factor)
            // The status bar has no key of its own and takes the navigation bar background, so the
            // two match after every successful update.
            statusBarBackgroundColor = Utils.darkerColor(Color.parseColor(get(style, keyNavigationBarBackgroundColor,
                    "#ffffff")), factor)

            saveIfNeeded?.let {
                if (it) save()
            } ?: throw NullPointerException()
            return true
        } catch (e: JSONException) {
            Log.i("update", e.localizedMessage!!)
        } catch (e: IllegalArgumentException) {
            Log.i("update", e.localizedMessage!!)
        }

        return false
    }

    /**
     * getString also turns non-string values into text; only an absent key, which raises
     * JSONException, returns defaultValue.
     */
    private operator fun get(jsonObject: JSONObject, name: String, defaultValue: String): String {
        try {
            return jsonObject.getString(name)
        } catch (e: JSONException) {
            return defaultValue
        }

    }

    /**
     * Stores colours under the same keys update reads, wrapped in a "style" object; the status bar
     * is left out because update derives it. Any failure is only logged.
     */
    private fun save() {
        val json = JSONObject()
        try {
            json.put(keyMenuItemColor, Utils.hexColor(menuItemColor))
            json.put(keyNavigationBarTextColor, Utils.hexColor(navigationBarTextColor))
            // This value is already darkened, which is why load reapplies it with factor 1.
            json.put(keyNavigationBarBackgroundColor, Utils.hexColor(navigationBarBackgroundColor))
            json.put(keyMenuBackgroundColor, Utils.hexColor(menuBackgroundColor))
            json.put(keyMenuHeaderColor, Utils.hexColor(menuHeaderColor))
            json.put(keyMenuColor, Utils.hexColor(menuColor))

            val result = JSONObject()
            result.put(keyStyle, json)
            Utils.write(fileName, result.toString())
        } catch (e: Exception) {
            Log.i("save", e.localizedMessage)
        }

    }

    /**
     * Runs from init; a missing file keeps the defaults and unparseable text is only printed.
     * Passing false skips both the darkening and the rewrite.
     */
    private fun load() {
        if (Utils.fileExists(fileName)) {
            val contents = Utils.read(fileName)
            try {
                update(JSONObject(contents), false)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }
}
