/*
 * Keeps the application context in a static field, set in onCreate, so code without a Context of
 * its own can reach it.
 */
package com.pelnorio.store

import android.annotation.SuppressLint
import android.content.Context

import androidx.multidex.MultiDexApplication

@SuppressLint("StaticFieldLeak")
open class App : MultiDexApplication() {
    companion object {
        var appContext: Context? = null
            private set
    }

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
    }

}
