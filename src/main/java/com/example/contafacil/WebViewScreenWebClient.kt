/*
 * Controls navigation for the main WebView. External schemes and PDF links are kept out of the
 * page, and navigation progress is tracked in shared MutableState fields. Helper scripts are
 * injected after each page, and main-frame failures get a staged offline fallback. Errors take one
 * of two paths depending on hasRealPageLoaded. Before any real page has loaded, a failure first
 * redirects to the dashboard or login entry page and then shows the offline page. After a real
 * page, the failed URL is retried once before the offline page appears. onPageFinished resets the
 * retry state only when a real page completes.
 */
package com.example.contafacil

import android.content.Context
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState

class WebViewScreenWebClient(
    private val context: Context,
    private val lastRequestedUrl: MutableState<String>,
    private val showingOfflineFallback: MutableState<Boolean>,
    private val lastGoodUrl: MutableState<String>,
    private val hasRealPageLoaded: MutableState<Boolean>,
    private val attemptedCacheFallback: MutableState<Boolean>,
    private val lastOfflineRetryUrl: MutableState<String>,
    private val mainHandler: Handler,
    private val url: String,
    private val activity: ComponentActivity?,
) : WebViewClient() {

    // tratamento centralizado de schemes externos + PDF
    private fun handleSchemesAndPdf(urlStr: String): Boolean {
        val raw = urlStr.trim()

        if (raw.startsWith("intent://", ignoreCase = true)) {
            return tryHandleIntentScheme(context, raw)
        }

        if (
            raw.startsWith("tel:", ignoreCase = true) ||
            raw.startsWith("mailto:", ignoreCase = true) ||
            raw.startsWith("sms:", ignoreCase = true) ||
            raw.startsWith("whatsapp:", ignoreCase = true) ||
            raw.startsWith("tg:", ignoreCase = true) ||
            raw.startsWith("market:", ignoreCase = true)
        ) {
            openExternal(context, Uri.parse(raw))
            return true
        }

        // Returning true stops the WebView from loading the PDF itself.
        if (isPdfUrl(raw)) {
            openPdfWithDedicatedApps(context, Uri.parse(raw))
            return true
        }

        return false
    }

    /**
     * The URL is recorded before scheme handling, so lastRequestedUrl is also set for tel:,
     * mailto: and PDF links. Returning false lets the WebView navigate normally.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val urlStr = request.url.toString()

        // guarda o URL pedido (é importante para retries do offline)
        lastRequestedUrl.value = urlStr

        // trata tel:/mailto:/intent:// e PDFs aqui
        if (handleSchemesAndPdf(urlStr)) return true

        return false
    }

    /**
     * Legacy overload for older WebViews; it follows the same path as the request-based version.
     */
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, urlStr: String): Boolean {
        lastRequestedUrl.value = urlStr

        // trata tel:/mailto:/intent:// e PDFs aqui
        if (handleSchemesAndPdf(urlStr)) return true

        return false
    }

    /**
     * Any exception is turned into null, which lets the WebView fetch the resource itself. A PDF
     * response is replaced by an empty text/plain response with a null body after the PDF is
     * handed off.
     */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        runCatching {
            val response = super.shouldInterceptRequest(view, request)
            if (response?.mimeType?.lowercase() == "application/pdf") {
                openPdfWithDedicatedApps(context, request.url)
                // Devolve uma resposta vazia em vez do PDF
                WebResourceResponse("text/plain", "utf-8", null)
            } else {
                response
            }
        }.getOrElse { null }

    override fun onPageFinished(view: WebView?, finishedUrl: String?) {
        // Blank and about:blank finishes are ignored, so they never become lastGoodUrl.
        if (!finishedUrl.isNullOrBlank() && finishedUrl != "about:blank") {
            // The first finish after the offline flag is set only clears the flag. This keeps the
            // offline page from counting as a real page or resetting the retry state.
            if (showingOfflineFallback.value) {
                showingOfflineFallback.value = false
            } else {
                lastGoodUrl.value = finishedUrl
                hasRealPageLoaded.value = true

                // A successful real page opens both retry stages again for the next failure.
                attemptedCacheFallback.value = false
                lastOfflineRetryUrl.value = ""

                // Login state changes only on the login and dashboard prefixes; other pages leave
                // it as it is.
                if (finishedUrl.startsWith("https://app.example/login")) {
                    setLoggedIn(context, false)
                } else if (finishedUrl.startsWith("https://app.example/dashboard")) {
                    setLoggedIn(context, true)
                }

            }
        }

        // The window flag keeps listeners from being added again on repeated finishes in the same
        // document, but the height fix still runs each time. For example, a visible height of 800
        // gives --app-vh of 8px and a min-height of 800px.
        view?.evaluateJavascript(
            """
            (function() {
              try {
                if (!window.__cfViewportFixInstalled) {
                  window.__cfViewportFixInstalled = true;

                  var fixViewportHeight = function() {
                    var vv = window.visualViewport;
                    var visibleH = (vv && vv.height) ? vv.height : window.innerHeight;
                    var h = visibleH + 'px';
                    document.documentElement.style.setProperty('--app-vh', (visibleH * 0.01) + 'px');
                    document.documentElement.style.minHeight = h;
                    if (document.body) document.body.style.minHeight = h;
                  };

                  window.addEventListener('resize', fixViewportHeight);
                  window.addEventListener('orientationchange', function() {
                    setTimeout(fixViewportHeight, 250);
                  });

                  if (window.visualViewport) {
                    window.visualViewport.addEventListener('resize', fixViewportHeight);
                    window.visualViewport.addEventListener('scroll', fixViewportHeight);
                  }

                  window.__cfFixViewportHeight = fixViewportHeight;
                }

                window.__cfFixViewportHeight && window.__cfFixViewportHeight();
              } catch(e) {}
            })();
            """.trimIndent(),
            null
        )

        // Only fields present when this runs get a listener. On focus, the field is centred after
        // 300 ms, with a plain scrollIntoView as the fallback when options are not supported.
        view?.evaluateJavascript(
            """
            (function() {
              try {
                var els = document.querySelectorAll('input, textarea, select');
                els.forEach(function(el) {
                  el.addEventListener('focus', function() {
                    setTimeout(function() {
                      try { el.scrollIntoView({behavior:'smooth', block:'center'}); }
                      catch(e) { el.scrollIntoView(true); }
                    }, 300);
                  });
                });
              } catch(e) {}
            })();
            """.trimIndent(),
            null
        )

        // A capture-phase submit listener records each POST form that has an action. Text fields
        // are URL-encoded and File or Blob values skipped, and the payload is stored in
        // sessionStorage under __cf_last_post. The window flag installs it once per document.
        view?.evaluateJavascript(
            """
            (function() {
              try {
                if (window.__cfPostCaptureInstalled) return;
                window.__cfPostCaptureInstalled = true;

                function serializeForm(form){
                  try {
                    var fd = new FormData(form);
                    var params = new URLSearchParams();
                    fd.forEach(function(v,k){
                      if (v && typeof v === 'object') return; // ignora File/Blob
                      params.append(k, v == null ? '' : String(v));
                    });
                    return params.toString();
                  } catch(e){ return null; }
                }

                document.addEventListener('submit', function(ev){
                  var form = ev.target;
                  if (!form || !form.action) return;

                  var method = (form.method || 'GET').toUpperCase();
                  if (method !== 'POST') return;

                  var enc = (form.enctype || '').toLowerCase();
                  var body = serializeForm(form);

                  var payload = {
                    action: form.action,
                    method: method,
                    enctype: enc,
                    body: body,
                    returnTo: location.href
                  };

                  sessionStorage.setItem('__cf_last_post', JSON.stringify(payload));
                }, true);
              } catch(e) {}
            })();
            """.trimIndent(),
            null
        )
    }

    /**
     * Loads are posted to mainHandler so they start after this callback returns. Before that,
     * stopLoading halts the failed navigation.
     */
    private fun handleOfflineNavigationFailure(view: WebView, request: WebResourceRequest) {
        view.stopLoading()

        // primeira falha: tenta a página de entrada; nas seguintes mostra a página offline
        if (!attemptedCacheFallback.value) {
            attemptedCacheFallback.value = true

            // The entry page depends on hasActiveSession, and lastRequestedUrl is updated so a
            // later offline page names it.
            val fallback =
                if (hasActiveSession(context)) {
                    "https://app.example/dashboard"
                } else {
                    "https://app.example/login"
                }
            lastRequestedUrl.value = fallback
            mainHandler.post { view.loadUrl(fallback) }
            return
        }

        // The URL shown falls back from the request URL to lastRequestedUrl and then to url. The
        // base URL comes from lastGoodUrl, or url if that is blank.
        showingOfflineFallback.value = true
        val failedUrl = request.url?.toString().orEmpty().ifBlank {
            lastRequestedUrl.value.ifBlank { url }
        }
        val baseUrl = lastGoodUrl.value.ifBlank { url }

        mainHandler.post {
            view.loadDataWithBaseURL(
                baseUrl,
                offlineHtml(failedUrl),
                "text/html",
                "utf-8",
                null
            )
        }
    }

    private fun handleOfflineNavigationOnGoodPage(view: WebView, request: WebResourceRequest) {
        val failedUrl = request.url?.toString().orEmpty()

        // A POST to /login is not retried and shows no offline page, only the toast.
        if (request.method.equals("POST", true)) {
            if (request.url?.path == "/login") {
                view.stopLoading()
                mainHandler.post {
                    Toast.makeText(
                        context,
                        "Sem internet \u2014 \u00e9 preciso liga\u00e7\u00e3o para iniciar sess\u00e3o.",
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
                return
            }
        }

        // tenta recarregar o mesmo URL uma vez antes de mostrar a página offline
        val shouldRetryOriginal =
            failedUrl.isNotBlank() && failedUrl != lastOfflineRetryUrl.value

        // For example, a failure on /a with an empty lastOfflineRetryUrl reloads /a once. A second
        // failure on /a shows the offline page, while a later failure on /b is retried again.
        if (shouldRetryOriginal) {
            lastOfflineRetryUrl.value = failedUrl
            mainHandler.post { view.loadUrl(failedUrl) }
        } else {
            view.stopLoading()
            showingOfflineFallback.value = true
            val urlToShow =
                failedUrl.ifBlank { lastRequestedUrl.value.ifBlank { url } }
            val baseUrl = lastGoodUrl.value.ifBlank { url }
            mainHandler.post {
                view.loadDataWithBaseURL(
                    baseUrl,
                    offlineHtml(urlToShow),
                    "text/html",
                    "utf-8",
                    null
                )
            }
        }
    }

    /**
     * Subframe and subresource errors are ignored. The chosen path depends on whether a real page
     * has loaded yet.
     */
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (!request.isForMainFrame) return
        if (!hasRealPageLoaded.value) {
            handleOfflineNavigationFailure(view, request)
        } else {
            handleOfflineNavigationOnGoodPage(view, request)
        }
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse
    ) {
        if (!request.isForMainFrame) return

        // While online, statuses below 500 such as 404 are left to the page. 5xx responses are
        // always treated as failures, and offline any status is.
        if (hasInternet(context)) {
            if (errorResponse.statusCode < 500) return
        }

        if (!hasRealPageLoaded.value) {
            handleOfflineNavigationFailure(view, request)
        } else {
            handleOfflineNavigationOnGoodPage(view, request)
        }
    }

    override fun onReceivedSslError(
        view: WebView,
        handler: SslErrorHandler,
        error: SslError
    ) {
        // Every certificate error cancels the load.
        handler.cancel()
    }

    /**
     * The view is removed from its parent before destroy. Returning true tells the WebView the
     * crash was handled so the app process is not killed. Recreate then rebuilds the screen, or
     * nothing more happens when activity is null.
     */
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        (view.parent as? ViewGroup)?.removeView(view)
        view.destroy()
        activity?.recreate()
        return true
    }
}
