/*
 * Feeds the screen's web client fake requests, a host-lookup error and stub HTTP responses. It
 * then reads what the WebView was told to load, through lastLoadedUrl or lastLoadDataWithBaseURL,
 * and which activity started. The tests cover links, PDFs, the session flag, the offline fallback
 * order, HTTP errors, network return, injected scripts, certificates and a lost renderer.
 */
package com.example.contafacil

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebViewScreenWebClientTest : ScreenTest() {
    private val web = shadowOf(webView)
    private val client = web.webViewClient
    /**
     * A host-lookup failure, the error a name lookup gives without a network.
     */
    private val error = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "offline"
    }

    /**
     * Asserts the client claimed the link, then returns the started activity, or null when none
     * started.
     */
    private fun opens(link: String): Intent? {
        assertTrue(client.shouldOverrideUrlLoading(webView, request(link)))
        return shadowOf(activity).nextStartedActivity
    }

    private fun fail(url: String, method: String = "GET") {
        client.onReceivedError(webView, request(url, method), error)
        ShadowLooper.idleMainLooper()
    }

    private fun httpError(url: String, status: Int) {
        val response = WebResourceResponse("text/html", "utf-8", status, "Erro", null, null)
        client.onReceivedHttpError(webView, request(url), response)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun externalSchemesOpenOutsideThePage() {
        // Each scheme, in either case, opens ACTION_VIEW on the exact link; an https link stays in
        // the WebView.
        for (link in listOf("tel:123", "MAILTO:a@b.pt", "sms:123", "whatsapp://send", "tg://resolve", "market://details?id=x")) {
            val started = opens(link)!!
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(link, started.dataString)
        }
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://app.example/ajuda")))
        // With activity checking on, Robolectric throws ActivityNotFoundException for intents
        // nothing resolves, which leads to the no-app toast.
        shadowOf(activity.application).checkActivities(true)
        assertNull(opens("tel:123"))
        assertEquals("Nenhuma app para abrir esta ligação.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun intentLinksStartTheirIntentElseTheFallback() {
        // An intent link naming a package and a URL-encoded fallback; without checking, the intent
        // starts as parsed.
        val link = "intent://scan/#Intent;scheme=zxing;package=com.example.scan;" +
            "S.browser_fallback_url=https%3A%2F%2Fscan.example%2F;end"
        assertEquals("com.example.scan", opens(link)!!.`package`)

        // From here on, only the fallback URL and the market page resolve, to a fake browser, so
        // the scan app counts as missing.
        shadowOf(activity.application).checkActivities(true)
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "B" } }
        for (url in listOf("https://scan.example/", "market://details?id=com.example.other")) {
            shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser)
        }
        assertEquals("https://scan.example/", opens(link)!!.dataString)
        assertEquals(
            "market://details?id=com.example.other",
            opens("intent://x/#Intent;scheme=other;package=com.example.other;end")!!.dataString
        )
        // This link is expected to stay with the WebView rather than start anything.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("intent://x/#Intent;Q.a=b;end")))
    }

    @Test
    fun pdfLinksGoToAPdfAppElseOpenExternal() {
        // The .PDF check ignores case and the query, and the view intent carries the PDF type.
        val started = opens("https://app.example/faturas/F1.PDF?download=1")!!
        assertEquals("application/pdf", started.type)
        assertEquals(Intent.ACTION_VIEW, started.action)
        shadowOf(activity.application).checkActivities(true)
        // With neither a PDF viewer nor a generic viewer, only the toast remains.
        assertNull(opens("https://app.example/f.pdf"))
        assertEquals("Nenhuma app para abrir esta ligação.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun dashboardSetsTheSessionFlagAndLoginClearsIt() {
        // Finishing /dashboard stores the session flag, so a second screen's failed first load
        // goes to /dashboard rather than /login.
        client.onPageFinished(webView, "https://app.example/dashboard")
        val (_, nextWebView) = launchScreen()
        shadowOf(nextWebView).webViewClient.onReceivedError(nextWebView, request("https://app.example"), error)
        ShadowLooper.idleMainLooper()
        assertEquals("https://app.example/dashboard", shadowOf(nextWebView).lastLoadedUrl)

        client.onPageFinished(webView, "https://app.example/login?next=1")
        assertFalse(hasActiveSession(activity))
    }

    @Test
    fun firstLoadFailureTriesTheEntryPageThenShowsOffline() {
        // The first failure before any real page tries /login; when that fails too, the offline
        // page shows with the home as its base and the URL escaped, & becoming &amp;.
        fail("https://app.example")
        assertEquals("https://app.example/login", web.lastLoadedUrl)
        fail("https://app.example/login?a=1&b=2")
        val offline = web.lastLoadDataWithBaseURL
        assertEquals("https://app.example", offline.baseUrl)
        assertTrue(offline.data.contains("<button data-url=\"https://app.example/login?a=1&amp;b=2\""))
    }

    @Test
    fun afterARealPageEachUrlIsRetriedOnceThenOffline() {
        // Once /inicio has finished, a failed /faturas is retried once, then the offline page
        // shows with /inicio as its base.
        client.onPageFinished(webView, "https://app.example/inicio")
        fail("https://app.example/faturas")
        assertEquals("https://app.example/faturas", web.lastLoadedUrl)
        fail("https://app.example/faturas")
        assertEquals("https://app.example/inicio", web.lastLoadDataWithBaseURL.baseUrl)
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("https://app.example/faturas"))

        // A failed POST to login only shows a toast and loads nothing, so the last load stays
        // /faturas.
        fail("https://app.example/login", "POST")
        assertEquals("Sem internet — é preciso ligação para iniciar sessão.", ShadowToast.getTextOfLatestToast())
        assertEquals("https://app.example/faturas", web.lastLoadedUrl)
    }

    @Test
    fun httpErrorsTakeTheOfflinePathBy5xxOrWithoutInternet() {
        val manager = activity.getSystemService(ConnectivityManager::class.java)!!
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The active network gets the internet capability, so the device counts as online.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, internet)
        client.onPageFinished(webView, "https://app.example/inicio")
        httpError("https://app.example/nada", 404)
        // With internet, a 404 sends the WebView to the home and a 503 retries the same URL.
        assertEquals("https://app.example", web.lastLoadedUrl)
        httpError("https://app.example/pausa", 503)
        assertEquals("https://app.example/pausa", web.lastLoadedUrl)

        // Without the internet capability, even a 404 takes the offline path and retries the URL.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance())
        httpError("https://app.example/nada", 404)
        assertEquals("https://app.example/nada", web.lastLoadedUrl)
    }

    @Test
    fun networkBackReloadsTheLastRequestedUrlWhileAFailureIsPending() {
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        val network = activity.getSystemService(ConnectivityManager::class.java)!!.activeNetwork!!
        // Fires onAvailable on every registered callback, then idles so the posted load runs.
        fun networkBack() {
            connectivity.networkCallbacks.forEach { it.onAvailable(network) }
            ShadowLooper.idleMainLooper()
        }
        client.shouldOverrideUrlLoading(webView, request("https://app.example/faturas"))
        networkBack()
        // With no failure pending, a network return reloads nothing and the initial load stays
        // last.
        assertEquals("https://app.example", web.lastLoadedUrl)

        fail("https://app.example/faturas")
        client.shouldOverrideUrlLoading(webView, request("https://app.example/perfil"))
        networkBack()
        assertEquals("https://app.example/perfil", web.lastLoadedUrl)

        screen.pause().stop().destroy()
        ShadowLooper.idleMainLooper()
        // Destroying the activity disposes the effect, which unregisters the callback.
        assertTrue(connectivity.networkCallbacks.isEmpty())
    }

    @Test
    fun finishedPagesGetTheInjectedScripts() {
        client.onPageFinished(webView, "https://app.example/inicio")
        // Checks only that the injected script writes the __cf_last_post sessionStorage key.
        assertTrue(web.lastEvaluatedJavascript.contains("sessionStorage.setItem('__cf_last_post'"))
    }

    @Test
    fun certificateErrorsCancelAndAGoneRendererRecreatesTheScreen() {
        var cancelled = false
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }
        client.onReceivedSslError(webView, handler, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, "https://app.example"))
        // An untrusted certificate ends in cancel.
        assertTrue(cancelled)

        val gone = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // Claiming the gone renderer detaches and destroys the old WebView; after idling, a new
        // one in the tree loads the home.
        assertTrue(client.onRenderProcessGone(webView, gone))
        assertNull(webView.parent)
        assertTrue(web.wasDestroyCalled())
        ShadowLooper.idleMainLooper()
        val fresh = findWebView(screen.get().window.decorView)!!
        assertNotSame(webView, fresh)
        assertEquals("https://app.example", shadowOf(fresh).lastLoadedUrl)
    }
}
