package com.example.contafacil

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.webkit.WebChromeClient
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import java.net.URISyntaxException

private const val SESSION_PREFS = "contafacil_session"
private const val KEY_LOGGED_IN = "logged_in"

/**
 * Opens the URI in whatever app takes ACTION_VIEW; with none, a short toast instead of a crash.
 */
fun openExternal(context: Context, uri: Uri) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, "Nenhuma app para abrir esta ligação.", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Starts an intent:// link; with no app for it, opens its browser_fallback_url, else the market
 * page of its package. False only when the link can't be parsed.
 */
fun tryHandleIntentScheme(context: Context, raw: String): Boolean {
    val intent = try {
        Intent.parseUri(raw, Intent.URI_INTENT_SCHEME)
    } catch (e: URISyntaxException) {
        return false
    }
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        val fallback = intent.getStringExtra("browser_fallback_url")
        val pkg = intent.`package`
        if (!fallback.isNullOrBlank()) {
            openExternal(context, Uri.parse(fallback))
        } else if (!pkg.isNullOrBlank()) {
            openExternal(context, Uri.parse("market://details?id=$pkg"))
        }
    }
    return true
}

/**
 * True when the URL's path ends in .pdf, in any case; the query and fragment don't count.
 */
fun isPdfUrl(url: String): Boolean =
    Uri.parse(url).path?.endsWith(".pdf", ignoreCase = true) == true

fun openPdfWithDedicatedApps(context: Context, uri: Uri) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf"))
    } catch (e: ActivityNotFoundException) {
        openExternal(context, uri)
    }
}

/**
 * The camera intent that writes its photo to [output], readable by the camera app.
 */
fun imageCaptureIntent(output: Uri?): Intent =
    Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

fun setLoggedIn(context: Context, loggedIn: Boolean) {
    context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE)
        .edit().putBoolean(KEY_LOGGED_IN, loggedIn).apply()
}

fun hasActiveSession(context: Context): Boolean =
    context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE)
        .getBoolean(KEY_LOGGED_IN, false)

/**
 * True when the active network has the internet capability.
 */
fun hasInternet(context: Context): Boolean {
    val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
    val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

/**
 * The offline page: the failed URL, escaped, and a button that loads it again.
 */
fun offlineHtml(failedUrl: String): String {
    val escapedUrl = TextUtils.htmlEncode(failedUrl)
    return """
        <!DOCTYPE html>
        <html lang="pt">
        <head>
          <meta charset="utf-8">
          <meta name="viewport" content="width=device-width, initial-scale=1">
          <title>Sem ligação</title>
        </head>
        <body style="font-family:sans-serif;text-align:center;padding:32px">
          <h2>Sem ligação à internet</h2>
          <p>Não foi possível abrir:</p>
          <p style="word-break:break-all">$escapedUrl</p>
          <button data-url="$escapedUrl" onclick="location.href=this.dataset.url">Tentar novamente</button>
        </body>
        </html>
    """.trimIndent()
}

/**
 * Shows the page's custom view full screen, hiding the system bars; a second one while one is
 * shown is refused through its callback.
 */
fun enterFullScreen(
    activity: ComponentActivity?,
    customView: MutableState<View?>,
    customViewCallback: MutableState<WebChromeClient.CustomViewCallback?>,
    view: View,
    callback: WebChromeClient.CustomViewCallback
) {
    if (customView.value != null) {
        callback.onCustomViewHidden()
        return
    }
    customView.value = view
    customViewCallback.value = callback
    activity?.window?.let {
        WindowCompat.getInsetsController(it, it.decorView).hide(WindowInsetsCompat.Type.systemBars())
    }
}

fun exitFullScreen(
    activity: ComponentActivity?,
    customView: MutableState<View?>,
    customViewCallback: MutableState<WebChromeClient.CustomViewCallback?>
) {
    activity?.window?.let {
        WindowCompat.getInsetsController(it, it.decorView).show(WindowInsetsCompat.Type.systemBars())
    }
    customViewCallback.value?.onCustomViewHidden()
    customView.value = null
    customViewCallback.value = null
}
