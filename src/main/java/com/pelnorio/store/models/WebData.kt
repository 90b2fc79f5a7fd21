package com.pelnorio.store.models

import org.json.JSONObject

/**
 * A message from the page scripts (assets/lib.js), sent as a console message:
 * "STOREAPP:<type>:<payload>", where type is style, userName, menu, token, signUpEmail or
 * signUpPassword, and payload is the rest of the text (JSON for style and menu).
 */
class WebData(msg: String) {
    private val type: String
    val payload: String

    init {
        val body = msg.removePrefix(PREFIX)
        type = body.substringBefore(':')
        payload = body.substringAfter(':', "")
    }

    val isStyle: Boolean get() = type == "style"
    val isUserName: Boolean get() = type == "userName"
    val isMenu: Boolean get() = type == "menu"
    val isToken: Boolean get() = type == "token"
    val isSignUpEmail: Boolean get() = type == "signUpEmail"
    val isSignUpPassword: Boolean get() = type == "signUpPassword"

    val payloadAsJSON: JSONObject?
        get() = JSONObject(payload)

    companion object {
        private const val PREFIX = "STOREAPP:"

        fun isWebData(msg: String?): Boolean {
            return msg != null && msg.startsWith(PREFIX)
        }
    }
}
