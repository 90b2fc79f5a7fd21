/*
 * Hosts a WebView that shows the store's site pages and bridges them to the native app. On
 * creation it picks the page to show from the "url" argument or the session's base address, and
 * keeps the WebView hidden behind a progress bar until the page script injected in onPageFinished
 * calls back through the JavaScript bridge. Messages the page writes to the console are turned
 * into Session values, theme updates and local broadcasts. File uploads go through a chooser that
 * can offer the camera, and downloads go to DownloadManager. Both may first wait on a runtime
 * permission, so uploadMessage and downloadFile carry the pending request across to
 * onRequestPermissionsResult and onActivityResult. onCreate registers the network receiver before
 * any view exists, and onCreateView must assign mWebView and progressBar before configWebView and
 * applyTheme run.
 */
package com.pelnorio.store.ui.web

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.pelnorio.store.BaseWebActivity
import com.pelnorio.store.LoginActivity
import com.pelnorio.store.R
import com.pelnorio.store.SignUpActivity
import com.pelnorio.store.models.Session
import com.pelnorio.store.models.Theme
import com.pelnorio.store.models.WebData
import com.pelnorio.store.utils.ConnectivityReceiver
import com.pelnorio.store.utils.Constants
import com.pelnorio.store.utils.IOnBackPressed
import com.pelnorio.store.utils.Utils

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Implements IOnBackPressed so the hosting activity can let the WebView history consume the back
 * key first; open so subclasses can replace applyJS, onJavascriptLoaded, notifyUpdateTheme and
 * isCloseable.
 */
open class WebFragment : Fragment(), IOnBackPressed {

    /**
     * Holds the arguments of a download while the storage permission request (code 101) is
     * pending, so onRequestPermissionsResult can start the same download after a grant.
     */
    data class DownLoadFile(
        val url: String,
        val mimeType: String,
        val userAgent: String,
        val contentDisposition: String
    )

    protected var mWebViewModel: WebViewModel? = null
    private var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    private var mWebView: WebView? = null
    /**
     * Set by the network-connected broadcast and consumed in onResume, so a page loaded while
     * offline is reloaded once when the user comes back.
     */
    private var refreshNeeded: Boolean = false
    /**
     * Either 0 or 1: loadUrl resets it to 0 and onReceivedError sets it to 1 after its one
     * automatic reload; reload() leaves it as it is, so a failing page is retried at most once per
     * loadUrl call.
     */
    private var retriedTimes: Int = 0
    private lateinit var progressBar: ProgressBar
    /**
     * Callback WebView gave to onShowFileChooser; each path that ends a chooser hands it results
     * or null and then clears this field.
     */
    private var uploadMessage: ValueCallback<Array<Uri?>>? = null
    /**
     * Path of the last camera temp file with a "file:" prefix, used as the upload result when the
     * camera returns no data Intent.
     */
    private var cameraPhotoFilePath: String? = null
    private var downloadFile: DownLoadFile? = null
    /**
     * Set once a logout broadcast has been sent, so later user-name messages don't send it again;
     * reset on each page start and on resume.
     */
    var loggedOut: Boolean = false

    /**
     * Registered on the local broadcast manager for MESSAGE_NETWORK_CONNECTED; it only sets a
     * flag, and the reload itself waits for onResume.
     */
    private val messageReceiverNetworkConnected = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refreshNeeded = true
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // ViewModel scoped to this fragment, so it survives configuration changes together with
        // the fragment.
        mWebViewModel = ViewModelProviders.of(this).get(WebViewModel::class.java)

        val view = inflater.inflate(R.layout.fragment_web, container, false)
        mWebView = view.findViewById(R.id.webView)
        progressBar = view.findViewById(R.id.progressBar)


        // applyTheme needs progressBar and configWebView needs mWebView, so both findViewById
        // calls must come first.
        applyTheme()
        configWebView()

        mSwipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
        mSwipeRefreshLayout!!.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // The swipe spinner is stopped at once; reload() shows the fragment's own progress
                // bar instead.
                mSwipeRefreshLayout!!.isRefreshing        = false
                reload()
            }
        })

        // Sets scriptName before the first load, so onPageFinished finds a script to inject.
        applyJS()

        val args = arguments
        val urlString = args?.getString("url") ?: ""

        if (!TextUtils.isEmpty(urlString)) {
            var uri = urlString.toUri()
            if (TextUtils.isEmpty(uri.host)) {
                uri = Session.baseUri!!.buildUpon().path(urlString).build()     // build the whole url when only a path is given
            }
            mWebViewModel!!.setUri(uri)
            loadUrl(uri.toString())
        } else {
            // With no "url" argument the base address plus "/home" is shown.
            loadUrl(Session.baseUri.toString() + "/home")
        }

        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered in onCreate and unregistered in onDestroy, so the receiver follows the
        // fragment's lifetime, not that of its view.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(messageReceiverNetworkConnected,
                                                                                      IntentFilter(Constants.MESSAGE_NETWORK_CONNECTED))
    }

    override fun onDestroy() {
        super.onDestroy()

        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(messageReceiverNetworkConnected)
    }

    override fun onResume() {
        super.onResume()

        // Lets a logout be broadcast again after the user returns to this screen.
        loggedOut = false

        // A network return since the last resume reloads the page once.
        if (refreshNeeded) {
            refreshNeeded = false
            mWebView?.reload()
        }
    }


    open fun applyJS() {
        // Derives the asset script from the host activity's class name: LoginActivity gives
        // "login", which is stored as "login.js".
        val simpleName = activity!!::class.java.simpleName
        val scriptName = simpleName.replace("Activity", "").toLowerCase()
        mWebViewModel!!.scriptName = "$scriptName.js"
    }

    private fun applyTheme() {
        // Tints the loading spinner with the current theme color; called again when a style
        // message changes the theme.
        progressBar.indeterminateTintList = ColorStateList.valueOf(Theme.navigationBarTextColor)
    }

    internal fun configWebView() {
        val settings = mWebView!!.settings
        // JavaScript and DOM storage are needed for the injected scripts and for the console
        // messages the page sends back.
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        settings.useWideViewPort = false

        mWebView!!.webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)

                // Each new page starts hidden behind the progress bar and stays hidden until
                // onJavascriptLoaded runs.
                loggedOut                   = false
                progressBar.visibility      = View.VISIBLE
                mWebView?.visibility        = View.INVISIBLE
            }

            // Both overloads go through handleUri; this one takes a String URL, the other a
            // WebResourceRequest.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)

                return handleUri(uri)
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url

                return handleUri(uri)
            }

            private fun handleUri(uri: Uri): Boolean {
                // An acceptterms page that isn't the original URL loads in the WebView without
                // asking the activity; on the first navigation (originalUrl still null) the target
                // is recorded in the ViewModel, and then a BaseWebActivity decides, where true
                // stops the WebView from loading it and any other activity lets every link load.
                if (mWebView!!.originalUrl != uri.toString() && uri.path == "/acceptterms.page")
                    return false
                else if (mWebView!!.originalUrl == null)
                    mWebViewModel!!.setUri(uri)

                Log.i("handleUri", "Uri = $uri, host = ${uri.host}, path = ${uri.path}")
                var stopLoading = false
                val activity = activity
                if (activity is BaseWebActivity) {
                    stopLoading = activity.handleUri(uri, mWebView!!, mWebViewModel!!)
                }

                return stopLoading
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Skips injection when the fragment is detached or applyJS has not set a script
                // name.
                if (context == null || mWebViewModel == null || mWebViewModel!!.scriptName == null) return

                // call the js function
                val functions = Utils.stringFromAsset(context!!, mWebViewModel!!.scriptName!!)
                // lib.js is prepended so its functions are defined before the activity script uses
                // them; when the activity script is empty nothing is injected and setVisible is
                // not called from here.
                if (!TextUtils.isEmpty(functions)) {
                    val lib = Utils.stringFromAsset(context!!, "lib.js")
                    val code = lib + functions
                    invokeJavaScriptCode(code)
                }

                val activity = activity

                // The page title is copied to the activity only while a network is available.
                if (ConnectivityReceiver.isNetworkAvailable(requireContext())) {
                    activity!!.title = mWebView!!.title
                }

                if (activity is BaseWebActivity) {
                    activity.onPageFinished(url, mWebView!!, mWebViewModel!!)
                }
            }


            override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)

                // Only main-frame failures trigger the single automatic reload; failures of
                // images, scripts and other sub-resources are ignored.
                if (request != null && request.isForMainFrame && error != null && retriedTimes == 0) {
                    reload()
                    retriedTimes = 1
                }
            }
        }

        mWebView!!.webChromeClient = object : WebChromeClient() {
            // The page sends data to the app by writing to the console; every message is logged,
            // but only strings WebData recognizes, on a page whose host is the base host, change
            // any state, and true is returned in all cases.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                // Call back from the JavaScript code in the WebView
                val msg = consoleMessage.message()
                Log.d("WebViewLogs", msg)

                if (!WebData.isWebData(msg))
                    return true

                if (!isAppPage(mWebView?.url))
                    return true

                val webData = WebData(msg)
                if (webData.isStyle) {
                    // Theme.update reports whether anything changed; only then are listeners told
                    // and the spinner re-tinted.
                    val updated = Theme.update(webData.payloadAsJSON!!)!!
                    if (updated) {
                        notifyUpdateTheme()
                        applyTheme()
                    }
                } else if (webData.isUserName) {
                    // Session.isLoggedIn is nullable, hence the !! below.
                    val prevLoggedIn = Session.isLoggedIn
                    Session.userName = webData.payload
                    val loggedIn = Session.isLoggedIn

                    // Decision, traced: on the login screen or after a logout was already sent
                    // nothing happens; logged in now → return; not logged in with a token → return
                    // unless it was logged in before, in which case logout is broadcast; not
                    // logged in and no token → logout is broadcast, except inside SignUpActivity.
                    if (Session.context is LoginActivity ||
                        loggedOut
                    )
                        return true
                    else if ((loggedIn!! || !TextUtils.isEmpty(Session.token)) &&
                        (!prevLoggedIn!! || loggedIn || TextUtils.isEmpty(Session.token))
                    )
                        return true
                    else if (activity !is SignUpActivity) {
                        val intent = Intent(Constants.MESSAGE_LOGOUT)
                        LocalBroadcastManager.getInstance(activity as Context).sendBroadcast(intent)
                        // Blocks repeated logout broadcasts until the next page start or resume
                        // clears the flag.
                        loggedOut = true
                    }
                } else if (webData.isMenu) {
                    // The raw menu payload is passed to the listeners under the "VALUE" extra.
                    val intent = Intent(Constants.MESSAGE_MENU)
                    intent.putExtra("VALUE", webData.payload)
                    LocalBroadcastManager.getInstance(activity as Context).sendBroadcast(intent)
                } else if (webData.isToken) {
                    Session.token = webData.payload
                } else if (webData.isSignUpEmail) {
                    Session.signUpEmail = webData.payload
                } else if (webData.isSignUpPassword) {
                    Session.signUpPassword = webData.payload
                }

                return true
            }

            // For Lollipop 5.0+ Devices
            override fun onShowFileChooser(mWebView: WebView?, filePathCallback: ValueCallback<Array<Uri?>?>?, fileChooserParams: FileChooserParams?): Boolean {
                // A chooser that is still pending is answered with null before the new callback
                // takes its place.
                if (uploadMessage != null) {
                    uploadMessage?.onReceiveValue(null)
                    uploadMessage = null
                }
                uploadMessage = filePathCallback as ValueCallback<Array<Uri?>>?
                return if (!requestPermissionCameraUpload()) {
                    showImageSelectOptions(true)
                } else {
                    true
                }
            }
        }

        // Exposes JavaScriptInterface to the page as window.CallToAnAndroidFunction;
        // invokeJavaScriptCode calls its setVisible after injecting the scripts.
        mWebView!!.addJavascriptInterface(JavaScriptInterface(), "CallToAnAndroidFunction")

        // WebView downloads are passed to setupDownload, which checks the storage permission
        // before enqueuing.
        mWebView!!.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            setupDownload(
                url!!,
                mimetype!!,
                userAgent!!,
                contentDisposition!!
            )
        }
    }

    /**
     * Builds a chooser whose main choice is picking an image with GET_CONTENT; with
     * allowCameraPermission true a camera capture intent is offered as an extra choice, writing to
     * a new temp file when one can be created. Returns false when no activity can handle the
     * chooser.
     */
    private fun showImageSelectOptions(allowCameraPermission: Boolean): Boolean {
        //Intent for camera
        var intentCam:Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (allowCameraPermission) {
            if (intentCam?.resolveActivity(activity!!.packageManager) != null) { // Create the File where the photo should go
                var photoFile: File? = null
                try {
                    photoFile = createImageFile()
                }
                catch (ex: IOException) { }

                intentCam.putExtra("PhotoPath", cameraPhotoFilePath)

                if (photoFile != null) {
                    val photoURI = when {
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
                            FileProvider.getUriForFile(
                                context!!,
                                "com.pelnorio.customer.fileprovider",
                                photoFile
                            )

                        }
                        else -> Uri.fromFile(photoFile)
                    }

                    intentCam.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                } else
                    intentCam = null
            }
        }
        else
            intentCam = null

        // for gallery
        val intentGallery = Intent(Intent.ACTION_GET_CONTENT)
        intentGallery.addCategory(Intent.CATEGORY_OPENABLE)
        intentGallery.type = "image/*"

        val intentArray = if (intentCam != null) {
            arrayOf(intentCam)
        }
        else
            null

        // Chooser of filesystem options.
        val chooserIntent = Intent(Intent.ACTION_CHOOSER)
        chooserIntent.putExtra(Intent.EXTRA_INTENT, intentGallery)
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
        if (intentArray != null) {
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
        }

        try {
            // Request code 100 is matched in onActivityResult, which completes uploadMessage.
            startActivityForResult(chooserIntent, 100)
        }
        catch (e: ActivityNotFoundException) {
            uploadMessage = null
            return false
        }

        return true
    }

    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir = context!!.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!

        val imageFile = File.createTempFile(imageFileName, ".jpg", storageDir)
        // The "file:" prefix lets Uri.parse in onActivityResult turn the path straight into a file
        // URI.
        cameraPhotoFilePath = "file:" + imageFile.absolutePath

        return imageFile
    }

    private fun setupDownload(
        url: String,
        mimeType: String,
        userAgent: String,
        contentDisposition: String
    ) {
        // Before Android M permissions are granted at install time, so the download can start at
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    context!!,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_DENIED
            ) {
                requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    101
                )
                // Saved so the same download can start once the user grants the permission.
                downloadFile = DownLoadFile(url, mimeType, userAgent, contentDisposition)
            } else { //already permissions granted so download
                downloadFile(url, mimeType, userAgent, contentDisposition)
            }
        } else { //Older Device so download
            downloadFile(url, mimeType, userAgent, contentDisposition)
        }
    }

    private fun requestPermissionCameraUpload(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permission = Manifest.permission.CAMERA
            val hasPermission = hasPermissions(arrayOf(permission))

            if (!hasPermission) {
                // Code 102 routes the answer to the camera branch of onRequestPermissionsResult;
                // true tells the caller the chooser is postponed.
                requestPermissions(arrayOf(permission), 102)

                return true
            }
        }

        return false
    }

    private fun hasPermissions(permissions: Array<String>): Boolean {
        // Without a context the permissions are treated as granted.
        if (context == null) return true

        for (permission in permissions)
            if (ActivityCompat.checkSelfPermission(context!!, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }

        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // download
        if (requestCode == 101)
            // Replays the saved download when write storage is granted; a denial does nothing
            // further.
            for ((i, permission) in permissions.withIndex())
                if (permission == Manifest.permission.WRITE_EXTERNAL_STORAGE && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    //Download
                    if (downloadFile != null) {
                        downloadFile(
                            downloadFile!!.url,
                            downloadFile!!.mimeType,
                            downloadFile!!.userAgent,
                            downloadFile!!.contentDisposition
                        )
                    }
                }

        // camera upload
        if (requestCode == 102) {
            // All granted opens the chooser with the camera offered; any denial shows a toast and
            // opens it with the gallery only. An empty result array leaves the flag true.
            var allPermissionsGranted = true

            for (i in permissions.indices)
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) allPermissionsGranted = false

            if (allPermissionsGranted)
                showImageSelectOptions(true)
            else {
                Toast.makeText(context!!, R.string.allow_camera_upload_permission_message, Toast.LENGTH_LONG).show()

                showImageSelectOptions(false)
            }
        }
    }

    private fun downloadFile(
        url: String,
        mimeType: String,
        userAgent: String,
        contentDisposition: String
    ) {
        val request = DownloadManager.Request(url.toUri())
        request.setMimeType(mimeType)
        // The WebView's cookies for this URL are copied onto the request, so the server sees the
        // same session as the page that started the download.
        val cookie = CookieManager.getInstance().getCookie(url)
        request.addRequestHeader("cookie", cookie)
        request.addRequestHeader("User-Agent", userAgent)
        request.setDescription("Downloading File...")
        // The file name is guessed from the URL, Content-Disposition and MIME type, and the same
        // name is used for the title and the file in Downloads.
        request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType))
        request.allowScanningByMediaScanner()
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setDestinationInExternalPublicDir(
            Environment.DIRECTORY_DOWNLOADS,
            URLUtil.guessFileName(url, contentDisposition, mimeType)
        )
        val dm = context!!.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        dm.enqueue(request)
        Toast.makeText(context, "Downloading File", Toast.LENGTH_LONG).show()
    }

    private fun invokeJavaScriptCode(code: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // evaluateJavascript is used from KitKat on; older versions run the code through a
            // javascript: URL.
            mWebView!!.evaluateJavascript(code, null)
        } else
            mWebView!!.loadUrl(String.format("javascript:%s", code))

        mWebView!!.loadUrl("javascript: window.CallToAnAndroidFunction.setVisible()")
    }

    inner class JavaScriptInterface {
        @JavascriptInterface
        fun setVisible() {
            activity!!.runOnUiThread { onJavascriptLoaded() }
        }
    }

    fun loadUrl(url: String) {
        // The session cookie is set for the target URL before loading, so the first request is
        // already authenticated.
        val cookie = Session.cookie
        if (!TextUtils.isEmpty(cookie))
            CookieManager.getInstance().setCookie(url, cookie)

        mWebView!!.visibility = View.INVISIBLE
        progressBar.visibility = View.VISIBLE

        mWebViewModel!!.setUri(url.toUri())

        // A new URL gets its own single retry on a main-frame error.
        retriedTimes = 0
        mWebView!!.loadUrl(url)
    }

    /**
     * Hides the page like loadUrl but keeps the cookie, the ViewModel URI and retriedTimes
     * unchanged.
     */
    fun reload() {
        mWebView!!.visibility = View.INVISIBLE
        progressBar.visibility = View.VISIBLE

        mWebView!!.reload()
    }

    /**
     * Reached through the JavaScript bridge once the injected scripts have run; reveals the page
     * and re-broadcasts the theme.
     */
    open fun onJavascriptLoaded() {
        mWebView!!.visibility = View.VISIBLE
        progressBar.visibility = View.INVISIBLE

        notifyUpdateTheme()
    }

    /**
     * The "closeable" extra comes from isCloseable, which is false here unless a subclass
     * overrides it.
     */
    open fun notifyUpdateTheme() {
        val intent = Intent(Constants.MESSAGE_THEME)
        val closeable = isCloseable()
        intent.putExtra("closeable", closeable)
        LocalBroadcastManager.getInstance(activity as Context).sendBroadcast(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only code 100 (the image chooser) is handled; on success a result without data means a
        // camera shot and uses the saved photo path, otherwise the chosen URIs are parsed from the
        // Intent, and any other result code answers null.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                var results: Array<Uri?>? = null
                // If no callback is waiting, the result is dropped.
                if (uploadMessage == null) return

                // Check that the response is a good one
                if (data == null || data.data == null) { // If there is not data, then we may have taken a photo
                    if (cameraPhotoFilePath != null) {
                        results = arrayOfNulls(1)
                        results[0] = Uri.parse(cameraPhotoFilePath)
                    }
                } else {
                    results = WebChromeClient.FileChooserParams.parseResult(resultCode, data)
                }
                uploadMessage?.onReceiveValue(results)
            }
            else
                clearUploadMessage()

            uploadMessage = null
        }
    }

    private fun clearUploadMessage() {
        uploadMessage?.onReceiveValue(null)
        uploadMessage = null
    }

    private fun isAppPage(url: String?): Boolean {
        val host = url?.toUri()?.host ?: return false
        val baseHost = Session.baseUri?.host ?: return false
        return host.equals(baseHost, ignoreCase = true)
    }

    override fun onBackPressed(): Boolean {
        // Goes back in the WebView history when possible; false lets the activity handle the back
        // key itself.
        if (mWebView!!.canGoBack()) {
            mWebView!!.goBack()
            return true
        } else
            return false
    }

    /**
     * Base pages report not closeable; the value is sent with every theme broadcast.
     */
    open fun isCloseable(): Boolean {
        return false
    }

}
