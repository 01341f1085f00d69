/*
 * Compose effect result that unregisters a network callback when the effect leaves composition.
 */
package com.example.contafacil

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class NetworkCallbackDisposable(
    private val scope: DisposableEffectScope,
    private val manager: ConnectivityManager,
    private val callback: ConnectivityManager.NetworkCallback
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching swallows the exception thrown when the callback is not registered, so
        // disposal never fails.
        runCatching { manager.unregisterNetworkCallback(callback) }
    }
}
