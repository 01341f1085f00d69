/*
 * Drives the screen's chrome client and effects through Robolectric shadows. Each test calls a
 * client method or listener directly and idles the main looper so dialogs, launchers and posted
 * work run. It then checks the latest dialog, the next started activity, the insets controller,
 * the queued download, or what the page's callbacks received.
 */
package com.example.contafacil

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.view.WindowInsets
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.WebChromeClient

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebViewScreenChromeClientTest : ScreenTest() {
    private val chrome = shadowOf(webView).webChromeClient

    /**
     * A stub chooser request where only the accept types and the capture flag vary; it offers no
     * intent of its own.
     */
    private class Params(private val accept: Array<String>, private val capture: Boolean = false) :
        WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = accept
        override fun isCaptureEnabled() = capture
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = null
    }

    /**
     * Clicks a button on the newest dialog and idles so its handler's posted work completes.
     */
    private fun click(button: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun alertClosesOnlyByOkAndConfirmAsksSimOrCancelar() {
        val confirmed = mutableListOf<Boolean>()
        // The receiver records results that complete by confirm; the test reads cancels through
        // the shadow's wasCancelled instead, so the list below expects only two trues.
        fun jsResult() = JsResult { confirmed += it.result }
        chrome.onJsAlert(webView, "https://app.example", "Guardado", jsResult())
        // Not cancelable, so only OK ends an alert.
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable)
        click(AlertDialog.BUTTON_POSITIVE)

        val cancelled = jsResult()
        // One fresh result is answered with Sim and one with Cancelar; the first confirms and the
        // second must end cancelled.
        for ((result, button) in listOf(jsResult() to AlertDialog.BUTTON_POSITIVE, cancelled to AlertDialog.BUTTON_NEGATIVE)) {
            chrome.onJsConfirm(webView, "https://app.example", "Apagar?", result)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("Sim", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
            assertEquals("Cancelar", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
            click(button)
        }
        assertEquals(listOf(true, true), confirmed)
        assertTrue(shadowOf(cancelled).wasCancelled())

        val dismissed = jsResult()
        chrome.onJsConfirm(webView, "https://app.example", "Apagar?", dismissed)
        // Cancelling the dialog itself, as the back key would, must cancel the pending result too.
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        ShadowLooper.idleMainLooper()
        assertTrue(shadowOf(dismissed).wasCancelled())
    }

    @Test
    fun fileChooserPicksByAcceptTypesAndHandsTheResultToThePage() {
        val received = mutableListOf<List<Uri>?>()
        fun choose(vararg accept: String, capture: Boolean = false): Intent {
            // The callback stores the chosen list, or null when the page gets no file.
            chrome.onShowFileChooser(webView, { received += it?.toList() }, Params(arrayOf(*accept), capture))
            ShadowLooper.idleMainLooper()
            return shadowOf(activity).nextStartedActivityForResult.intent
        }
        assertEquals("application/pdf", choose("application/pdf").type)
        val several = choose("application/pdf", "image/png")
        assertEquals("*/*", several.type)
        assertArrayEquals(arrayOf("application/pdf", "image/png"), several.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertEquals("image/*", choose("image/png", "image/jpeg").type)
        val any = choose("")
        assertEquals("*/*", any.type)
        // Each new chooser answered the one still pending with null: four choosers, three nulls.
        assertEquals(listOf<List<Uri>?>(null, null, null), received)

        val picked = Uri.parse("content://docs/1")
        shadowOf(activity).receiveResult(any, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(picked), received.last())
        shadowOf(activity).receiveResult(choose("application/pdf"), Activity.RESULT_CANCELED, null)
        assertNull(received.last())
        // Three nulls, the picked URI, then null for the cancelled pick make five.
        assertEquals(5, received.size)

        // An image capture request first asks for CAMERA, and the answer comes back as the
        // permission result extra on the same intent.
        fun askCamera(answer: Int) {
            val asked = choose("image/*", capture = true)
            assertEquals(Manifest.permission.CAMERA, asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.single())
            shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, asked.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(answer)))
        }
        askCamera(PackageManager.PERMISSION_DENIED)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        // The refusal hands the page null without starting the camera, making six entries.
        assertEquals(6, received.size)
        askCamera(PackageManager.PERMISSION_GRANTED)
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The photo's output is a content URI with the fileprovider authority.
        assertEquals("content://com.example.contafacil.fileprovider", "${photo.scheme}://${photo.authority}")
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)
        // The camera returns no data, yet the page gets the output URI the camera was told to
        // write.
        assertEquals(listOf(photo), received.last())
    }

    @Test
    fun customViewShowsFullScreenUntilHidden() {
        val video = View(activity)
        var hidden = 0
        var refused = 0
        chrome.onShowCustomView(video, { hidden++ })
        chrome.onShowCustomView(View(activity), { refused++ })
        ShadowLooper.idleMainLooper()
        // The controller keeps the types asked visible, so hidden bars read as zero under the
        // mask.
        val controller = activity.window.insetsController!!
        val bars = WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
        assertTrue(video.isAttachedToWindow)
        // The second view is refused through its own callback while the first is shown.
        assertEquals(1, refused)
        assertEquals(0, controller.requestedVisibleTypes and bars)

        chrome.onHideCustomView()
        ShadowLooper.idleMainLooper()
        // Hiding runs the first view's callback exactly once and detaches the view, and the bars
        // are asked back.
        assertEquals(1, hidden)
        assertFalse(video.isAttachedToWindow)
        assertEquals(bars, controller.requestedVisibleTypes and bars)
    }

    @Test
    fun downloadsAreEnqueuedIntoDownloadsWithCookiesAndUserAgent() {
        // The cookie is set for the download URL so the Cookie header can be checked.
        CookieManager.getInstance().setCookie("https://app.example/files/7", "sid=abc")
        shadowOf(webView).downloadListener.onDownloadStart(
            "https://app.example/files/7", "ContaFacil/1", "attachment; filename=\"recibo.pdf\"",
            "application/pdf", 100
        )
        val request = shadowOf(shadowOf(activity.getSystemService(DownloadManager::class.java)).getRequest(0))
        // The file name comes from the Content-Disposition header.
        assertTrue(request.destination.path!!.endsWith("/${Environment.DIRECTORY_DOWNLOADS}/recibo.pdf"))
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals("sid=abc", headers["Cookie"])
        assertEquals("ContaFacil/1", headers["User-Agent"])
        assertEquals("A transferir recibo.pdf", ShadowToast.getTextOfLatestToast())

        // Destroying the activity disposes the download effect, which must clear the listener.
        screen.pause().stop().destroy()
        ShadowLooper.idleMainLooper()
        assertNull(shadowOf(webView).downloadListener)
    }

    @Test
    fun pausingAndResumingTheActivityPausesAndResumesTheWebView() {
        screen.pause()
        assertTrue(shadowOf(webView).wasOnPauseCalled())
        screen.resume()
        assertTrue(shadowOf(webView).wasOnResumeCalled())
    }
}
