/*
 * Compose dispose hook that clears the WebView's download listener when the effect leaves
 * composition.
 */
package com.example.contafacil

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult

class WebViewScreenDisposable(private val webView: WebView) : DisposableEffectResult {
    override fun dispose() {
        // liberta o listener de downloads
        webView.setDownloadListener(null)
    }
}
