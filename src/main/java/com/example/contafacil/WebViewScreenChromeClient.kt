/*
 * Connects a WebView's page-level events to native Android UI. JavaScript alert and confirm calls
 * become dialogs, and full-screen video requests go to shared Compose state. File-input requests
 * go to either the camera or a document picker. All state lives in the MutableState holders passed
 * in by the screen, so the Compose side sees every change. The pending WebView file callback is
 * kept in fileCallback until a later chooser request replaces it, and the camera target URI is
 * kept in cameraUri.
 */
package com.example.contafacil

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import java.io.File

class WebViewScreenChromeClient(
    private val activity: ComponentActivity?,
    private val context: Context,
    private val customView: MutableState<View?>,
    private val customViewCallback: MutableState<WebChromeClient.CustomViewCallback?>,
    private val requestCameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val pickFiles: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val fileCallback: MutableState<ValueCallback<Array<Uri>>?>,
    private val cameraUri: MutableState<Uri?>,
) : WebChromeClient() {

    /**
     * Returning true tells the WebView the app shows the dialog itself. The dialog cannot be
     * dismissed, so OK is the only exit and the page's alert() always gets confirmed.
     */
    override fun onJsAlert(view: WebView, urlStr: String, message: String, result: JsResult): Boolean {
        AlertDialog.Builder(activity ?: context)
            .setMessage(if (message.isBlank()) "" else message)
            .setPositiveButton("OK") { _, _ -> result.confirm() }
            .setCancelable(false)
            .show()
        return true
    }

    override fun onJsConfirm(
        view: WebView?,
        urlStr: String?,
        message: String?,
        result: JsResult?
    ): Boolean {
        // Every exit path settles the JsResult: "Sim" confirms, while "Cancelar" and back or
        // outside dismissal cancel.
        AlertDialog.Builder(activity ?: context)
            .setMessage(message ?: "")
            .setPositiveButton("Sim") { _, _ -> result?.confirm() }
            .setNegativeButton("Cancelar") { _, _ -> result?.cancel() }
            .setOnCancelListener { result?.cancel() }
            .show()
        return true
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        enterFullScreen(activity, customView, customViewCallback, view, callback)
    }

    override fun onHideCustomView() {
        exitFullScreen(activity, customView, customViewCallback)
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // cancela um pedido anterior ainda pendente
        fileCallback.value?.onReceiveValue(null)
        // The previous callback is answered with null first, so each callback the WebView hands
        // over gets exactly one reply.
        fileCallback.value = filePathCallback

        val acceptTypes: List<String> = fileChooserParams?.acceptTypes
            ?.filter { it.isNotBlank() }
            ?: emptyList()

        if (fileChooserParams?.isCaptureEnabled == true) {
            // Without the permission, its result starts the camera once it is granted.
            val cameraGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
            if (!cameraGranted) requestCameraPermission.launch(Manifest.permission.CAMERA)

            // The temp file and its content URI are created and stored in cameraUri whether or not
            // the permission was already granted.
            val imageFile = File.createTempFile("cfacil_", ".jpg", context.cacheDir)
            cameraUri.value =
                FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", imageFile)

            if (cameraGranted) pickFiles.launch(imageCaptureIntent(cameraUri.value))
            return true
        }

        val imagesOnly = acceptTypes.isNotEmpty() && acceptTypes.all { it.startsWith("image/") }
        val pickIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            when {
                imagesOnly -> type = "image/*"
                acceptTypes.size == 1 -> type = acceptTypes.first()
                acceptTypes.size > 1 -> {
                    type = "*/*"
                    putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes.toTypedArray())
                }
                else -> type = "*/*"
            }
            // The picker allows a single file.
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        }
        pickFiles.launch(pickIntent)
        return true
    }
}
