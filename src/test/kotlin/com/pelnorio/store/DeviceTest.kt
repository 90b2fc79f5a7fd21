/*
 * Checks device-facing behaviour under Robolectric shadows: connectivity changes, uploads with the
 * camera permission, downloads, the progress dialog and BlurredImageView. Each helper sets
 * shadowed system state and then drains the main looper. network sets the active NetworkInfo and
 * sends the connectivity broadcast. answerPermission grants or denies the last permission request
 * and delivers its result. upload registers a camera app, opens the page's file chooser, answers
 * the camera request and returns the chooser intent with every value the page received.
 */
package com.pelnorio.store

import android.Manifest
import android.app.*
import android.content.*
import android.content.pm.PackageManager
import android.graphics.*
import android.graphics.drawable.BitmapDrawable
import android.net.*
import android.provider.MediaStore
import android.webkit.*
import android.widget.TextView
import com.pelnorio.store.models.Theme
import com.pelnorio.store.view.BlurredImageView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File

/** Offline, files in pages, the progress dialog and the blurred image. */
@RunWith(RobolectricTestRunner::class)
class DeviceTest : StoreTest() {
    private fun network(connected: Boolean) {
        // One State serves both the coarse state and, by name, the detailed one; CONNECTED maps to
        // DetailedState.CONNECTED.
        val state = if (connected) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.valueOf(state.name), ConnectivityManager.TYPE_WIFI, 0, true, state))
        // The screens' receivers react to this action, so sending it makes them re-check the
        // shadowed network.
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
    }

    @Test
    fun lostConnectionOpensOfflineScreenThatClosesAndReloadsPageWhenItReturns() {
        val mainController = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = mainController.get()
        network(connected = false)
        // Losing the network while MainActivity is showing starts OfflineActivity.
        val offlineIntent = shadowOf(main).nextStartedActivity
        assertEquals(OfflineActivity::class.java.name, offlineIntent.component!!.className)
        // Main is paused so the offline screen is the resumed one, whose listener then gets the
        // next change.
        mainController.pause()
        val offline = Robolectric.buildActivity(OfflineActivity::class.java, offlineIntent).setup().get()
        val message = offline.findViewById<TextView>(R.id.message)
        assertEquals(offline.getString(R.string.offline_message) to Theme.menuColor, message.text.toString() to message.currentTextColor)

        network(connected = true)
        // The offline screen closes as soon as the network returns, but MainActivity does not
        // reload until it resumes.
        assertTrue(offline.isFinishing)
        assertEquals(0, shadowOf(webView(main)).reloadInvocations)
        mainController.resume()
        // The resume after the return reloads once; a later pause and resume without another
        // change reloads nothing.
        assertEquals(1, shadowOf(webView(main)).reloadInvocations)
        mainController.pause().resume()
        assertEquals(1, shadowOf(webView(main)).reloadInvocations)
    }

    private fun answerPermission(activity: Activity, permission: String, granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        // The request must ask for exactly this one permission.
        assertArrayEquals(arrayOf(permission), request.requestedPermissions)
        // The grant is recorded before the result is delivered, so permission checks made while
        // handling the result see it.
        if (granted) shadowOf(context as Application).grantPermissions(permission)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
        idle()
    }

    /** The page's upload field, with a camera app present and the camera permission answered. */
    private fun upload(cameraAllowed: Boolean, result: Int): Pair<Intent, List<Array<Uri?>?>> {
        // A camera app must resolve ACTION_IMAGE_CAPTURE for the chooser to be able to offer a
        // capture option.
        val camera = ComponentName("com.example.camera", "com.example.camera.Capture")
        shadowOf(context.packageManager).addActivityIfNotPresent(camera)
        shadowOf(context.packageManager).addIntentFilterForActivity(camera,
            IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val answers = mutableListOf<Array<Uri?>?>()
        // True means the app handles the file field; answers collects each value handed to the
        // page's callback.
        assertTrue(shadowOf(webView(main)).webChromeClient!!.onShowFileChooser(webView(main), ValueCallback { answers.add(it) }, null))
        // Takes started-for-result intents in order until the chooser appears, skipping any other.
        fun chooser() = generateSequence { shadowOf(main).nextStartedActivityForResult }.firstOrNull { it.intent.action == Intent.ACTION_CHOOSER }
        // The chooser is not opened until the camera permission has been answered.
        assertNull(chooser())
        answerPermission(main, Manifest.permission.CAMERA, cameraAllowed)
        val chooser = chooser()!!.intent
        val gallery = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", gallery.action to gallery.type)
        // A photo taken with the camera comes back without data. (A gallery pick goes through
        // FileChooserParams.parseResult, which needs a WebView provider Robolectric lacks.)
        shadowOf(main).receiveResult(chooser, result, null)
        idle()
        // Each chooser result gives the page exactly one answer, even a cancel.
        assertEquals(1, answers.size)
        return chooser to answers
    }

    @Test
    fun uploadAsksCameraPermissionThenHandsThePhotoToPage() {
        val (chooser, answers) = upload(cameraAllowed = true, result = Activity.RESULT_OK)
        val capture = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // The answer points to a file that already exists, and the capture intent's EXTRA_OUTPUT
        // names the same file, so the camera writes where the page reads.
        val photo = File(answers[0]!!.single()!!.path!!)
        assertTrue(photo.exists())
        assertEquals(photo.name, capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment)
    }

    @Test
    fun deniedCameraOffersGalleryOnlyAndCancelAnswersNothing() {
        val (chooser, answers) = upload(cameraAllowed = false, result = Activity.RESULT_CANCELED)
        // A refused camera only shows a toast, the chooser offers no capture intent, and a cancel
        // hands the page null.
        assertEquals(context.getString(R.string.allow_camera_upload_permission_message), ShadowToast.getTextOfLatestToast())
        assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
        assertNull(answers[0])
    }

    @Test
    fun downloadGoesToDownloadManagerWithCookieAndAgentAfterStoragePermission() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val url = "$base/invoices/42.pdf"
        CookieManager.getInstance().setCookie(url, "SID=abc123; Path=/")
        // The arguments are the URL, user agent, Content-Disposition, MIME type and length; the
        // request title comes from the disposition's filename.
        shadowOf(webView(main)).downloadListener.onDownloadStart(url, "StoreAgent/1.0",
            "attachment; filename=\"invoice-42.pdf\"", "application/pdf", 1234)
        val downloads = shadowOf(context.getSystemService(DownloadManager::class.java))
        // Nothing is queued until the storage permission is answered.
        assertEquals(0, downloads.requestCount)

        answerPermission(main, Manifest.permission.WRITE_EXTERNAL_STORAGE, granted = true)
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(listOf(Uri.parse(url), "application/pdf", "invoice-42.pdf"),
            listOf(request.uri, request.mimeType, request.title))
        // The cookie header carries only the stored name=value pair, not its Path attribute, and
        // the agent is passed on unchanged.
        assertEquals(listOf("cookie" to "SID=abc123", "User-Agent" to "StoreAgent/1.0"),
            request.requestHeaders.map { it.first to it.second })
    }

    @Test
    fun progressIndicatorShowsOneDialogWithItsMessage() {
        val site = Robolectric.buildActivity(SiteActivity::class.java).setup().get()
        // The methods are private in BaseActivity, so they are found by reflection; single() needs
        // exactly one declared method with the name, and each call is followed by idling.
        fun call(name: String, vararg args: Int) = BaseActivity::class.java.declaredMethods.single { it.name == name }
            .apply { isAccessible = true }.invoke(site, *args.toTypedArray()).also { idle() }
        val before = ShadowDialog.getShownDialogs().size
        call("showProgressIndicatorInternal", R.string.login_checking)
        call("showProgressIndicatorInternal", R.string.login_progress_message)
        // A second show while one is already showing adds no dialog, and the first message stays.
        assertEquals(before + 1, ShadowDialog.getShownDialogs().size)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(site.getString(R.string.login_checking), dialog.findViewById<TextView>(R.id.progress_message).text.toString())
        call("hideProgressIndicatorInternal")
        assertFalse(dialog.isShowing)
    }

    @Test
    fun blurredImageViewHandsItsDrawableToBlurEffectByRadius() {
        val view = BlurredImageView(context)
        val bitmap = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        val original = BitmapDrawable(context.resources, bitmap)
        view.setImageDrawable(original)
        view.blurRadius = 0f
        // A radius of 0 shows the original drawable itself, not a copy.
        assertSame(original, view.drawable)
        // BlurEffect's output is a copy scaled down by 8 and aligned to 4 (160 -> 24). Robolectric's
        // RenderScript is inert (no native runtime), so the pixels themselves are not blurred here.
        view.blurRadius = 10f
        val blurred = (view.drawable as BitmapDrawable).bitmap
        assertNotSame(bitmap, blurred)
        assertEquals(listOf(24, 24, Color.BLUE), listOf(blurred.width, blurred.height, blurred.getPixel(12, 12)))
        // The getter returns the radius that was set, not a value taken from the bitmap.
        assertEquals(10f, view.blurRadius)
        view.blurRadius = 0f
        // Going back to 0 restores the very same original drawable.
        assertSame(original, view.drawable)

        // The blurRadius layout attribute is read at construction, so "6" gives 6f.
        val fromLayout = BlurredImageView(context, Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.src, "@drawable/ic_help").addAttribute(R.attr.blurRadius, "6").build())
        assertEquals(6f, fromLayout.blurRadius)
    }
}
