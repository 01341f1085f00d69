/*
 * Builds one remembered WebView and wires it to two clients that read and write the MutableState
 * holders made here: WebViewScreenWebClient handles loads and failures, and
 * WebViewScreenChromeClient handles dialogs, file choosing and full-screen views. A file choice
 * goes either through the camera permission launcher and then a capture, or straight through the
 * result launcher, and it ends in finishFileChoice. Three DisposableEffects attach downloads,
 * lifecycle pause and resume, and a default-network callback. The Box stacks a custom view over
 * the WebView while one is set.
 */
package com.example.contafacil

import android.app.Activity
import android.app.DownloadManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * The app's one screen: a WebView on [url], with the full-screen custom view over it while the
 * page shows one.
 */
@Composable
fun WebViewScreen(url: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Null when the context isn't a ComponentActivity; the clients get it as it is, and the
    // full-screen helpers then leave the system bars alone.
    val activity = context as? ComponentActivity
    val lifecycleOwner = LocalLifecycleOwner.current
    // One main-thread Handler kept across recompositions; network callbacks run off the main
    // thread, so WebView loads from them are posted here.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }

    // Failure-tracking state owned here and changed by the web client; lastRequestedUrl starts at
    // url, and an empty lastOfflineRetryUrl means no retry is pending, as the network check below
    // reads it.
    val lastRequestedUrl = remember { mutableStateOf(url) }
    val showingOfflineFallback = remember { mutableStateOf(false) }
    val lastGoodUrl = remember { mutableStateOf("") }
    val hasRealPageLoaded = remember { mutableStateOf(false) }
    val attemptedCacheFallback = remember { mutableStateOf(false) }
    val lastOfflineRetryUrl = remember { mutableStateOf("") }

    // Full-screen and chooser state shared with the chrome client; cameraUri is read both when
    // permission arrives and when the capture returns.
    val customView = remember { mutableStateOf<View?>(null) }
    val customViewCallback = remember { mutableStateOf<WebChromeClient.CustomViewCallback?>(null) }
    val fileCallback = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    val cameraUri = remember { mutableStateOf<Uri?>(null) }

    // Hands the page the chosen file, or none, and ends the pending choice.
    val finishFileChoice = { picked: Uri? ->
        fileCallback.value?.onReceiveValue(picked?.let { arrayOf(it) })
        fileCallback.value = null
        cameraUri.value = null
    }
    // The camera writes to cameraUri and returns no data; a picker returns the file as data.
    val pickFiles =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            finishFileChoice(
                if (result.resultCode == Activity.RESULT_OK) cameraUri.value ?: result.data?.data else null
            )
        }
    // Once granted, the capture that asked starts; a refusal gives the page no file.
    val requestCameraPermission =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                // cameraUri is read at grant time, so the output URI must be stored before the
                // permission request is launched.
                pickFiles.launch(imageCaptureIntent(cameraUri.value))
            } else {
                finishFileChoice(null)
            }
        }

    // remember has no keys, so the WebView, its clients and its first load are made once; a later
    // different url neither rebuilds nor reloads it.
    val webView = remember {
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = WebViewScreenWebClient(
                context, lastRequestedUrl, showingOfflineFallback, lastGoodUrl, hasRealPageLoaded,
                attemptedCacheFallback, lastOfflineRetryUrl, mainHandler, url, activity
            )
            webChromeClient = WebViewScreenChromeClient(
                activity, context, customView, customViewCallback, requestCameraPermission,
                pickFiles, fileCallback, cameraUri
            )
            loadUrl(url)
        }
    }

    DisposableEffect(webView) {
        // The download carries the page's cookies for that URL and the WebView's user agent; e.g.
        // Content-Disposition attachment; filename="recibo.pdf" saves recibo.pdf in the public
        // Downloads folder. The content length is ignored.
        webView.setDownloadListener { downloadUrl, userAgent, contentDisposition, mimeType, _ ->
            val fileName = URLUtil.guessFileName(downloadUrl, contentDisposition, mimeType)
            val request = DownloadManager.Request(Uri.parse(downloadUrl))
                .setMimeType(mimeType)
                .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(downloadUrl))
                .addRequestHeader("User-Agent", userAgent)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            // With no DownloadManager nothing is queued, yet the toast still shows.
            context.getSystemService(DownloadManager::class.java)?.enqueue(request)
            Toast.makeText(context, "A transferir $fileName", Toast.LENGTH_SHORT).show()
        }
        // The disposal result runs when the WebView key changes or the screen leaves composition.
        WebViewScreenDisposable(webView)
    }

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> webView.onPause()
                Lifecycle.Event.ON_RESUME -> webView.onResume()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Returned as the effect's disposal, run when the lifecycle owner changes or the screen
        // leaves.
        WebViewLifecycleDisposable(lifecycleOwner, observer)
    }

    // A failure is pending while a fallback or a retry has been tried and no real page has
    // finished since; a network coming back then reloads the last requested URL.
    DisposableEffect(webView) {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                if (attemptedCacheFallback.value || lastOfflineRetryUrl.value.isNotEmpty()) {
                    // A blank lastRequestedUrl falls back to the initial url. E.g. after /faturas
                    // fails and /perfil is then requested, a returning network loads /perfil; with
                    // nothing pending, nothing reloads.
                    mainHandler.post { webView.loadUrl(lastRequestedUrl.value.ifBlank { url }) }
                }
            }
        }
        manager.registerDefaultNetworkCallback(callback)
        NetworkCallbackDisposable(this, manager, callback)
    }

    Box(modifier) {
        // The custom view is composed after the WebView, so it draws on top; while it is null,
        // only the WebView shows.
        AndroidView(factory = { webView }, modifier = Modifier.fillMaxSize())
        customView.value?.let { view ->
            AndroidView(factory = { view }, modifier = Modifier.fillMaxSize())
        }
    }
}
