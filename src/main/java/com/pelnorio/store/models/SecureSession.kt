/*
 * Keeps login credentials, the chosen secure type and the auto biometric login flag in a private
 * SharedPreferences file, and every property reads and writes straight through to that file.
 * context must be assigned before any other member is used, because each accessor dereferences
 * sharedPreferences with !!. Writes go through apply, so they finish asynchronously, but later
 * reads in this process already see them.
 */
package com.pelnorio.store.models

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils

const val KEY_USERNAME = "username"
const val KEY_PASSWORD = "user_password"
const val KEY_SECURE_TYPE = "secure_type"
const val KEY_ENABLE_AUTO_BIOMETRIC_LOGIN = "enable_auto_biometric_login"
const val SECURE_PREFERENCE_NAME = "store_secure_session"

const val SECURE_TYPE_NONE = 19
const val SECURE_TYPE_CODE = 17
const val SECURE_TYPE_FINGERPRINT = 16
const val SECURE_TYPE_CANCELED = 18

object SecureSession {

    var sharedPreferences: SharedPreferences? = null

    /**
     * Assigning null throws before the backing field changes, so a set context is never cleared.
     */
    var context: Context? = null
        set(context){
            sharedPreferences = context!!.getSharedPreferences(SECURE_PREFERENCE_NAME, Context.MODE_PRIVATE)
            field = context
        }

    var username: String?
        get() = sharedPreferences!!.getString(KEY_USERNAME, null)
        set(username) = sharedPreferences!!.edit().putString(KEY_USERNAME, username).apply()

    var password: String?
        get() = sharedPreferences!!.getString(KEY_PASSWORD, null)
        set(pwd) = sharedPreferences!!.edit().putString(KEY_PASSWORD, pwd).apply()


    /**
     * Reads as SECURE_TYPE_NONE when no type has been stored.
     */
    var secureType: Int
        get() = sharedPreferences!!.getInt(KEY_SECURE_TYPE, SECURE_TYPE_NONE)
        set(secureType) = sharedPreferences!!.edit().putInt(KEY_SECURE_TYPE, secureType).apply()

    var enableAutoBiometricLogin: Boolean
        get() = sharedPreferences!!.getBoolean(KEY_ENABLE_AUTO_BIOMETRIC_LOGIN, false)
        set(value) {
            sharedPreferences!!.edit().putBoolean(KEY_ENABLE_AUTO_BIOMETRIC_LOGIN, value).apply()
        }

    /**
     * If both credentials already match the stored ones, the method returns early and leaves
     * secureType as it is; new credentials first reset a canceled secure type to none.
     */
    fun saveUsernameAndPassword(username: String, password: String) {
        if (username == this.username && password == this.password) {
            return
        }
        if (SECURE_TYPE_CANCELED == secureType) {
            secureType = SECURE_TYPE_NONE
        }
        this.username = username
        this.password = password
    }

    /**
     * True only when the type is fingerprint or code and both the stored username and the stored
     * password are non-empty.
     */
    val isSecureRequired: Boolean
        get() = (SECURE_TYPE_FINGERPRINT == secureType
                || SECURE_TYPE_CODE == secureType)
                && !TextUtils.isEmpty(username)
                && !TextUtils.isEmpty(password)

    /**
     * Removes every key in the file, including the secure type and the biometric flag, so the
     * secure type reads as none afterwards.
     */
    fun clearSession(){
        sharedPreferences!!.edit().clear().apply()
    }


}
