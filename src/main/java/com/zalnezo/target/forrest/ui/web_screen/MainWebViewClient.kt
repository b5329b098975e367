/*
 * Watches WebView navigation and load errors, and calls onMainClick in several cases: a page URL
 * is null or contains CHECKED_URL, a request targets such a URL, a host-lookup error hits the
 * constructor url, or a connect error occurs. No state is kept, so onMainClick may fire more than
 * once for one navigation, for example from both onPageStarted and onPageFinished.
 */
package com.zalnezo.target.forrest.ui.web_screen

import android.graphics.Bitmap
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

class MainWebViewClient(
    private val onMainClick: () -> Unit,
    private val url: String
) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Reads the WebView's current URL instead of the url parameter, and a null view or URL
        // also counts as a match.
        val currentUrl = view?.url
        Log.d("TEST CONNECT1", "onPageFinished $currentUrl")
        if (currentUrl == null || currentUrl.contains(CHECKED_URL)) {
            onMainClick.invoke()
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        val currentUrl = view?.url
        Log.d("TEST CONNECT1", "onPageStarted $currentUrl")
        if (currentUrl == null || currentUrl.contains(CHECKED_URL)) {
            onMainClick.invoke()
        }
    }

    override fun onLoadResource(view: WebView?, url: String?) {
        super.onLoadResource(view, url)
        Log.d("TEST CONNECT1", "onLoadResource $url")
    }

    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?
    ) {
        Log.d("TEST CONNECT1", "onReceivedError ${view?.url}")
        // This older overload reacts only when the view's URL equals the url given at
        // construction, and only for ERROR_HOST_LOOKUP.
        if (view?.url == url) {
            if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                onMainClick.invoke()
            }
        }
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        Log.d("TEST CONNECT1", "shouldOverrideUrlLoading OverrideUrl ${view?.url}")
        Log.d("TEST CONNECT1", "shouldOverrideUrlLoading request ${request?.url}")
        request?.url?.toString()?.let {
            if (it.contains(CHECKED_URL)) {
                onMainClick.invoke()
            }
        }
        // Returning false lets the WebView load every URL itself, including matched ones, after
        // onMainClick has run.
        return false
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        Log.d("TEST CONNECT1", "onReceivedError2 ${view?.url}")
        Log.d("TEST CONNECT1", "onReceivedError2 request ${request?.url}")
        Log.d("TEST CONNECT1", "onReceivedError2 error ${error?.errorCode}")
        // Unlike the older overload, there is no URL check here, so a connect error on any
        // request, even a subresource, triggers onMainClick.
        if (error?.errorCode == WebViewClient.ERROR_CONNECT) {
            onMainClick.invoke()
        }
    }

    /**
     * HTTP error responses are ignored here and never trigger onMainClick.
     */
    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
    }
}
