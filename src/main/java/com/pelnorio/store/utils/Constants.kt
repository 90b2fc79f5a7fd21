/*
 * Names the actions of the local broadcasts between screens. A sender and its receivers must use
 * the same constant, since an IntentFilter matches the action string exactly. Each value begins
 * with the package name.
 */
package com.pelnorio.store.utils

/**
 * Actions of the local broadcasts the screens send each other.
 */
object Constants {
    const val MESSAGE_NETWORK_CONNECTED = "com.pelnorio.store.NETWORK_CONNECTED"
    const val MESSAGE_THEME = "com.pelnorio.store.THEME"
    const val MESSAGE_LOGIN = "com.pelnorio.store.LOGIN"
    const val MESSAGE_LOGOUT = "com.pelnorio.store.LOGOUT"
    const val MESSAGE_SITE_CHANGED = "com.pelnorio.store.SITE_CHANGED"
    const val MESSAGE_SIGN_UP = "com.pelnorio.store.SIGN_UP"
    const val MESSAGE_SIGN_UP_SUCCESS = "com.pelnorio.store.SIGN_UP_SUCCESS"
    const val MESSAGE_BROWSE_STORE = "com.pelnorio.store.BROWSE_STORE"
    const val MESSAGE_MENU = "com.pelnorio.store.MENU"
}
