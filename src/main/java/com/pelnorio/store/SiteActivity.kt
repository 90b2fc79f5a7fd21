/*
 * Lets the user set or change the store address, either by typing it or by scanning a QR or Data
 * Matrix code. Both routes go through checkUrl. It adds a scheme if needed and checks the URL's
 * form. It then asks Session.checkIfValidBaseUrl to fetch the page and accepts the store only if
 * the returned HTML holds a ".popup" element. On acceptance, siteChanged resets the login state,
 * stores the new base URI, and either launches MainActivity or broadcasts the change. The camera
 * scanner is driven through CaptureManager, which receives the activity's lifecycle calls and is
 * paused while a check is running.
 */
package com.pelnorio.store

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Patterns
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.button.MaterialButton
import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.google.zxing.client.android.BeepManager
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.pelnorio.store.extensions.baseUrl
import com.pelnorio.store.extensions.setup
import com.pelnorio.store.extensions.setupTint
import com.pelnorio.store.extensions.setupTitle
import com.pelnorio.store.models.SecureSession
import com.pelnorio.store.models.Session
import com.pelnorio.store.utils.Constants
import java.io.IOException
import java.util.EnumSet
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.jsoup.Jsoup

class SiteActivity : BaseActivity() {

    var barcodeScannerView: DecoratedBarcodeView? = null
    var capture: CaptureManager? = null
    lateinit var beepManager: BeepManager

    /**
     * Created on first use and kept, so repeated help taps reuse one dialog instead of building a
     * new one each time.
     */
    private var helperDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_site)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // When the activity is not the task root it was opened from another screen, so it gets a
        // close or up affordance.
        applyTheme(closeable = !isTaskRoot)

        if (!isTaskRoot) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }

        // The title says "set" when no store is configured yet and "change" when one exists.
        title = if (Session.baseUri == null) getString(R.string.site_set_store) else getString(R.string.site_change_store)

        barcodeScannerView = findViewById<DecoratedBarcodeView>(R.id.zxing_barcode_scanner)

        capture = CaptureManager(this, barcodeScannerView)
        capture!!.initializeFromIntent(intent,savedInstanceState)
        beepManager = BeepManager(this)

        // Limiting the decoder to QR and Data Matrix keeps it from reporting other barcode types.
        val formats = EnumSet.noneOf(BarcodeFormat::class.java)
        formats.add(BarcodeFormat.QR_CODE)
        formats.add(BarcodeFormat.DATA_MATRIX)
        barcodeScannerView?.barcodeView?.decoderFactory = DefaultDecoderFactory(formats, null, null, Intents.Scan.NORMAL_SCAN)

        // decodeContinuous keeps calling back for every decode. Pausing the view first stops
        // further results while this one is handled 150 ms later, after the beep and vibration
        // start.
        barcodeScannerView!!.decodeContinuous(object : BarcodeCallback{
            override fun barcodeResult(result: BarcodeResult) {

                barcodeScannerView!!.pause()
                beepManager.playBeepSoundAndVibrate()
                val handler = Handler()
                handler.postDelayed({
                    returnResultBarCode(result)
                }, 150)

            }

            // Candidate points are ignored, so no scan-progress feedback is drawn.
            override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>?) {
            }
        })

        findViewById<ImageView>(R.id.helpImageView).setupTint()
        findViewById<ImageView>(R.id.helpImageView).setOnClickListener {
            showHelperDialog()
        }

        // Only the Done action with non-blank trimmed text starts a check. Returning false reports
        // the action as unconsumed, so default editor handling still runs.
        findViewById<EditText>(R.id.siteEditText).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (!TextUtils.isEmpty(findViewById<EditText>(R.id.siteEditText).text.toString().trim())) {
                    checkUrl(findViewById<EditText>(R.id.siteEditText).text.toString().trim())
                }
            }
            false
        }

        // The stored value is null only when Session.context is null. In that case the help dialog
        // shows and the save below has nothing to write to.
        val onBoardingDone = getOnBoardingDonePreference()
        if (onBoardingDone == null || onBoardingDone == false) {
            showHelperDialog()
            saveOnBoardingDonePreference(isDone = true)
        }
    }

    /**
     * The flag lives in the "on_boarding_done" preferences file, and apply writes it
     * asynchronously.
     */
    private fun saveOnBoardingDonePreference(isDone: Boolean?) {
        val sharedPreferences: SharedPreferences? = Session.context?.getSharedPreferences("on_boarding_done", Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor? = sharedPreferences?.edit()
        editor?.putBoolean("on_boarding_done_key", isDone!!)
        editor?.apply()
    }

    private fun getOnBoardingDonePreference(): Boolean? {
        val sharedPreferences: SharedPreferences? = Session.context?.getSharedPreferences("on_boarding_done", Context.MODE_PRIVATE)
        return sharedPreferences?.getBoolean("on_boarding_done_key", false)
    }

    /**
     * The trimmed scan text is put into the field with the cursor at its end, then checked exactly
     * as if it had been typed. Blank results are ignored.
     */
    fun returnResultBarCode(result: BarcodeResult?) {
        if(result!=null && !TextUtils.isEmpty(result.text.trim())){

            findViewById<EditText>(R.id.siteEditText).setText(result.text.trim())
            findViewById<EditText>(R.id.siteEditText).setSelection(result.text.trim().length)
            checkUrl(findViewById<EditText>(R.id.siteEditText).text.toString().trim())

        }
    }


    private fun createHelperDialog(): AlertDialog {
        val view = layoutInflater.inflate(R.layout.dialog_site_help, null)
        val dialog = AlertDialog.Builder(this)
                .setView(view)
                .create()

        view.findViewById<TextView>(com.pelnorio.customer.R.id.titleTextView).setupTitle()

        val gotItButton = view.findViewById<MaterialButton>(R.id.gotItButton)
        gotItButton.setup()
        gotItButton.setOnClickListener {
            dialog.dismiss()
        }
        return dialog
    }

    private fun showHelperDialog() {
        helperDialog = if (helperDialog == null) createHelperDialog() else helperDialog

        // The isShowing check keeps a second tap from calling show on a dialog that is already
        // visible.
        if (helperDialog?.isShowing == false) {
            helperDialog?.show()
        }
    }

    private fun checkUrl(url: String) {
        // Scanning stays paused for the whole check. It is resumed only on the failure paths,
        // because success finishes the activity.
        capture!!.onPause()
        var finalUrl = url
        if (!finalUrl.startsWith("http://") && !finalUrl.startsWith("https://")) {
            finalUrl = "https://" + finalUrl
        }
        // This is only a form check with no network access. Text that fails it is rejected at once
        // without a progress indicator.
        if (Patterns.WEB_URL.matcher(finalUrl).matches()) {
            showProgressIndicatorInternal(R.string.login_checking)

            Session.checkIfValidBaseUrl(finalUrl, object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    onCheckFailed()
                }

                // Shared by the network-failure, non-success-status and missing-popup cases. The
                // UI work is posted with runOnUiThread because OkHttp callbacks may arrive off the
                // main thread.
                fun onCheckFailed() {
                    runOnUiThread {
                        hideProgressIndicatorInternal()
                        showAlert(R.string.login_invalid_site_url, null)
                        capture!!.onResume()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    hideProgressIndicatorInternal()
                    // The response is closed before returning so its connection is released when
                    // the body is not read.
                    if (!response.isSuccessful) {
                        response.close()
                        onCheckFailed()
                        return
                    }
                    val body = Jsoup.parse(response.body?.string())
                    val popupElement = body.select(".popup").first()
                    // OkHttp's response.request is the final request after any redirects, so the
                    // stored base URL follows where the server actually led.
                    finalUrl = response.request.url.baseUrl()
                    if (popupElement != null) {
                        runOnUiThread { siteChanged(finalUrl) }
                    } else {
                        onCheckFailed()
                    }
                }
            })
        } else {
            showAlert(R.string.login_invalid_site_url, null)
            capture!!.onResume()
        }
    }

    fun siteChanged(url: String) {
        // Secure-session data and the token are cleared before the new base URI is set, so no
        // login state from the previous store carries over.
        SecureSession.clearSession()
        Session.token = ""
        Session.baseUri = Uri.parse(url)

        // As task root there is no screen below to notify, so MainActivity is started directly.
        // Otherwise the screens below learn of the change through the local broadcast. This
        // activity finishes in both cases.
        if (isTaskRoot) {
            startActivity(Intent(this, MainActivity::class.java))
        } else {
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(Constants.MESSAGE_SITE_CHANGED))
        }
        finish()
    }

    /**
     * Up navigation just closes this screen, and the item is still passed to super.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * CaptureManager needs each lifecycle call forwarded to start, stop and release the camera in
     * step with the activity.
     */
    override fun onResume() {
        super.onResume()
        capture!!.onResume()
    }

    override fun onPause() {
        super.onPause()
        capture!!.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        capture!!.onDestroy()
    }

    /**
     * Saving the scanner state lets initializeFromIntent restore it from savedInstanceState after
     * recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        capture!!.onSaveInstanceState(outState)
    }


}
