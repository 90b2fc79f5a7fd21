/*
 * Tests the site screen where the user picks a store. A typed or scanned address that answers as a
 * store is saved to Session.baseUri, clears the old token and stored username, and opens the main
 * screen. An address that is not a URL, answers 404, lacks a popup element or does not answer
 * raises the invalid-site alert, and the camera comes back on. Help shows on first run and again
 * from the help icon. saveStore is false so that no store is set when each test starts.
 */
package com.pelnorio.store

import android.Manifest
import android.app.Application
import android.hardware.Camera
import android.net.Uri
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.BarcodeResult
import com.pelnorio.store.models.SecureSession
import com.pelnorio.store.models.Session
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog

class SiteTest : StoreTest(saveStore = false) {

    private fun openSite(): SiteActivity = Robolectric.buildActivity(SiteActivity::class.java).setup().get()

    private fun type(site: SiteActivity, address: String) {
        val field = site.findViewById<EditText>(R.id.siteEditText)
        field.setText(address)
        // The done action submits the address as the keyboard's done key would.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    /** The screens the site screen started (besides the scanner's camera permission request). */
    private fun started(site: SiteActivity): List<String?> =
        generateSequence { shadowOf(site).nextStartedActivity }.map { it.component?.className }.toList()

    private fun assertStoreSaved(site: SiteActivity) {
        waitFor("store saved") { site.isFinishing }
        assertEquals(Uri.parse(server.baseUrl), Session.baseUri)
        // started drains every intent the screen started, so MainActivity is found even if the
        // camera permission request came first.
        assertTrue(MainActivity::class.java.name in started(site))
    }

    private fun scan(text: String): BarcodeResult {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        // Module x, y maps to index y * 200 + x, so index 201 is module 1, 1. Set modules become
        // opaque black and the rest -1, which is opaque white.
        val pixels = IntArray(200 * 200) { if (matrix.get(it % 200, it / 200)) 0xFF000000.toInt() else -1 }
        val bitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(200, 200, pixels)))
        // Decoding the drawn code back gives a real zxing result to hand to the screen, with no
        // source image.
        return BarcodeResult(QRCodeReader().decode(bitmap), null)
    }

    @Test
    fun typedStoreIsSavedAndOpensMainScreen() {
        Session.token = "old-token"
        SecureSession.username = "someone"
        val site = openSite()
        type(site, server.baseUrl)
        assertStoreSaved(site)
        assertEquals("", Session.token)
        assertNull(SecureSession.username)
    }

    @Test
    fun rejectedAddressesShowInvalidSiteAlert() {
        // reply is read on each request, so the test can switch it between checks. The first reply
        // carries a popup element but is still rejected for its 404 status.
        var reply = 404 to "<div class=\"popup\"></div>"
        // Port 0 lets the system pick a free port.
        val page = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val bytes = reply.second.toByteArray()
                ex.sendResponseHeaders(reply.first, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
        // With the permission granted and one camera listed, the scanner opens a camera, so each
        // rejection can check that the camera is on again.
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        val site = openSite()
        fun assertRejected(address: String) {
            type(site, address)
            waitForAlert(R.string.login_invalid_site_url)
            ShadowDialog.getLatestDialog().dismiss()
            assertNotNull("camera back on", site.barcodeScannerView!!.barcodeView.cameraInstance)
            assertNull(address, Session.baseUri)
            assertFalse(address, MainActivity::class.java.name in started(site))
        }
        val url = "http://127.0.0.1:${page.address.port}"
        assertRejected("not a store")
        assertRejected(url) // 404
        reply = 200 to "<p>no store here</p>"
        assertRejected(url) // no .popup
        // Stopping the server makes the last address give no answer at all.
        page.stop(0)
        assertRejected(url) // no answer
    }

    @Test
    fun helpShowsOnFirstRunOnlyAndOnHelpIcon() {
        openSite()
        val help = ShadowDialog.getLatestDialog()
        assertTrue(help.isShowing)
        help.findViewById<View>(R.id.gotItButton).performClick()
        assertFalse(help.isShowing)

        val again = openSite()
        // The second opening shows no help, so only the first-run dialog has been shown. The icon
        // then adds a second one.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        again.findViewById<View>(R.id.helpImageView).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(2, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun scannedCodeFillsFieldAndIsChecked() {
        val site = openSite()
        val field = site.findViewById<EditText>(R.id.siteEditText)
        // A blank scanned code leaves the field empty and raises no alert.
        site.returnResultBarCode(scan("   "))
        idle()
        assertEquals("", field.text.toString())
        assertEquals("only the first-run help", 1, ShadowDialog.getShownDialogs().size)

        // A scanned store address fills the field and is checked and saved without any typing.
        site.returnResultBarCode(scan(server.baseUrl))
        assertEquals(server.baseUrl, field.text.toString())
        assertStoreSaved(site)
    }
}
