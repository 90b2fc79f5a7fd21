package com.pelnorio.store

import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric

/**
 * Robolectric runs this in place of App: it creates Picasso's content provider, as the device does.
 */
class TestApp : App() {
    override fun onCreate() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.pelnorio.customer.com.squareup.picasso")
        super.onCreate()
    }
}
