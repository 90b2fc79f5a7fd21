/*
 * Holds a menu entry's display name and url, set either directly or from a JSON object whose
 * "label" becomes the name and whose "slug" becomes the path "/store/<slug>".
 */
package com.pelnorio.store.models

import android.util.Log

import org.json.JSONException
import org.json.JSONObject

class MenuItem {
    var displayName: String? = null
        private set
    var url: String? = null
        private set

    constructor(name: String, url: String) {
        this.displayName = name
        this.url = url
    }

    constructor(jsonObject: JSONObject){
        // A missing key only prints the exception, and fields not yet set stay null; when only
        // "slug" is missing, the name is set but url stays null.
        try {
            displayName = jsonObject.getString("label")
            url = "/store/${jsonObject.getString("slug")}"
            Log.i("MenuItem", "name: $displayName, url: $url" )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
