package com.pelnorio.store

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.ValueCallback
import com.pelnorio.store.WebTestSupport.context
import com.pelnorio.store.WebTestSupport.idle
import com.pelnorio.store.WebTestSupport.webView
import com.pelnorio.store.models.Session
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import storeserver.StoreServer

@RunWith(RobolectricTestRunner::class)
class FilesTest {
    private val server = StoreServer(0, null).apply { start() }
    private val base get() = server.baseUrl

    @Before
    fun saveStore() {
        Session.context = context
        Session.baseUri = Uri.parse(base)
    }

    @After
    fun stopServer() = server.stop()

    private fun answerPermission(activity: Activity, permission: String, granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(permission), request.requestedPermissions)
        if (granted) shadowOf(context as android.app.Application).grantPermissions(permission)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
        idle()
    }


    private fun chooseFile(granted: Boolean): Pair<Intent, MutableList<Array<Uri?>?>> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val answers = mutableListOf<Array<Uri?>?>()
        val callback = ValueCallback<Array<Uri?>?> { answers.add(it) }
        assertTrue(shadowOf(webView(main)).webChromeClient!!.onShowFileChooser(webView(main), callback, null))
        fun chooserStarted() = generateSequence { shadowOf(main).nextStartedActivityForResult }
            .firstOrNull { it.intent.action == Intent.ACTION_CHOOSER }
        assertNull(chooserStarted())
        answerPermission(main, Manifest.permission.CAMERA, granted)
        val chooser = chooserStarted()!!.intent
        val gallery = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", gallery.action to gallery.type)

        val chosen = Uri.parse("content://media/external/images/media/7")
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(chosen))
        idle()
        return chooser to answers
    }

    @Test
    fun uploadAsksCameraThenHandsChosenFileToPage() {
        val (chooser, answers) = chooseFile(granted = true)
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        assertEquals(1, answers.size)
        assertArrayEquals(arrayOf<Uri?>(Uri.parse("content://media/external/images/media/7")), answers[0])
    }

    @Test
    fun deniedCameraStillOffersGalleryWithMessage() {
        val (chooser, answers) = chooseFile(granted = false)
        assertEquals(context.getString(R.string.allow_camera_upload_permission_message), ShadowToast.getTextOfLatestToast())
        assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
        assertEquals(1, answers.size)
    }

    @Test
    fun downloadGoesToDownloadManagerWithCookieAndAgentAfterStoragePermission() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val url = "$base/invoices/42.pdf"
        CookieManager.getInstance().setCookie(url, "SID=abc123; Path=/")
        shadowOf(webView(main)).downloadListener.onDownloadStart(url, "StoreAgent/1.0",
            "attachment; filename=\"invoice-42.pdf\"", "application/pdf", 1234)
        val dm = shadowOf(context.getSystemService(DownloadManager::class.java))
        assertEquals(0, dm.requestCount)

        answerPermission(main, Manifest.permission.WRITE_EXTERNAL_STORAGE, granted = true)
        assertEquals(1, dm.requestCount)
        val request = shadowOf(dm.getRequest(0))
        assertEquals(Uri.parse(url), request.uri)
        assertEquals("application/pdf", request.mimeType)
        assertEquals("invoice-42.pdf", request.title)
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals("SID=abc123", headers["cookie"])
        assertEquals("StoreAgent/1.0", headers["User-Agent"])
    }
}
