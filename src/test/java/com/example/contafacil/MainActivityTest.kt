/*
 * Shared Robolectric helpers and the base test class. launchScreen starts MainActivity from the
 * package's launch intent and walks the view tree for the WebView. request fakes a main-frame
 * request to feed to client callbacks. ScreenTest gives each test its own screen and drains
 * pending frames after it. MainActivityTest then checks the launch wiring.
 */
package com.example.contafacil

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView

import java.util.concurrent.TimeUnit

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** Launches MainActivity as the launcher would and finds the screen's WebView. */
fun launchScreen(): Pair<ActivityController<MainActivity>, WebView> {
    // The !! fails the launch if the manifest declares no launcher activity for the package.
    val launcher = RuntimeEnvironment.getApplication().packageManager
        .getLaunchIntentForPackage("com.example.contafacil")!!
    val controller = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
    // Idling lets Compose run its composition, so the WebView is attached before the search.
    ShadowLooper.idleMainLooper()
    return controller to findWebView(controller.get().window.decorView)!!
}

/**
 * Searches depth-first in child order and returns the first WebView met, or null when the tree
 * holds none.
 */
fun findWebView(view: View): WebView? = when (view) {
    is WebView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
    else -> null
}

/**
 * Only the URL and method vary; every request is a main-frame, non-redirect request with a gesture
 * and no headers.
 */
fun request(url: String, method: String = "GET") = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = method
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/**
 * A test on a freshly launched screen. Robolectric drops the frames still pending when a test
 * ends, which would leave Compose's dispatcher waiting for them in the next test: run them first.
 */
abstract class ScreenTest {
    /**
     * JUnit makes a new instance for each test method, so this initializer launches a fresh screen
     * per test.
     */
    private val launched = launchScreen()
    val screen = launched.first
    val webView = launched.second
    val activity: MainActivity = screen.get()

    @After
    fun settle() = ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : ScreenTest() {
    @Test
    fun launchShowsTheWebViewOnTheAppWithBothClients() {
        assertEquals(MainActivity::class.java.name, screen.intent.component!!.className)
        val shadow = shadowOf(webView)
        // The URL the composable loaded while building the WebView.
        assertEquals("https://app.example", shadow.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(shadow.webViewClient is WebViewScreenWebClient)
        assertTrue(shadow.webChromeClient is WebViewScreenChromeClient)
    }
}
