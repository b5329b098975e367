/*
 * Robolectric tests that start MainActivity and drive its WebView through shadow objects. Each
 * check first idles the main looper so composition has run, then finds the WebView by walking the
 * window's view tree. The main screen is recognized when there is no WebView and the app name is
 * the only text in the Compose semantics tree. The page and chrome clients are taken from the
 * WebView shadow and called directly with fake requests, errors and chooser params. Connectivity
 * is switched off through the shadow ConnectivityManager before a start.
 */
package com.zalnezo.target.forrest

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import com.zalnezo.target.forrest.ui.web_screen.isNetworkAvailable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.lang.reflect.Proxy

/**
 * Must equal the default url of WebViewScreen, because the startup and error checks compare
 * against it.
 */
private const val HOME = "https://webview-home.example"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup runs create, start and resume, so the network check in onCreate sees whatever shadow
     * connectivity is set at that moment.
     */
    private fun start(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Pre-order walk: each parent comes before its children, recursively through every ViewGroup.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun webView(activity: Activity): WebView? {
        // Runs pending main-thread work, so a recomposition after a screen switch has happened
        // before the view tree is searched.
        shadowOf(Looper.getMainLooper()).idle()
        return views(activity.window.decorView).filterIsInstance<WebView>().firstOrNull()
    }

    private fun assertMainScreen(activity: Activity) {
        assertNull(webView(activity))
        // single fails if the window holds no Compose root or more than one.
        val root = views(activity.window.decorView).filterIsInstance<RootForTest>().single()
        val texts = root.semanticsOwner.getAllSemanticsNodes(true)
            .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }
        // Comparing with a one-element list means the app name must be the only text shown.
        assertEquals(listOf(activity.getString(R.string.app_name)), texts)
    }

    @Test
    fun startLoadsHomePageOrWithoutNetworkOpensMainScreen() {
        val activity = start()
        val webView = webView(activity)!!
        assertEquals(HOME, shadowOf(webView).lastLoadedUrl)
        with(webView.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && allowFileAccess && allowContentAccess)
            assertFalse(supportZoom())
        }
        assertTrue(CookieManager.getInstance().acceptCookie())

        // With no active network the second start opens on the main screen. The first activity is
        // left as it was.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertMainScreen(start())
    }

    /**
     * Only getUrl is answered. Every other method returns null, which throws for a primitive
     * return such as isForMainFrame, so the client may call nothing else on these requests.
     */
    private fun request(url: String) = Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(WebResourceRequest::class.java)
    ) { _, method, _ -> if (method.name == "getUrl") Uri.parse(url) else null } as WebResourceRequest

    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "error $code"
    }

    /** Starts the app, checks that [stay] keeps the web screen, then that [leave] opens the main screen. */
    private fun assertLeavesOnlyOn(stay: (WebView, WebViewClient) -> Unit, vararg leaves: (WebView, WebViewClient) -> Unit) {
        for (leave in leaves) {
            val activity = start()
            val webView = webView(activity)!!
            val client = shadowOf(webView).webViewClient
            stay(webView, client)
            assertNotNull(webView(activity))
            leave(webView, client)
            assertMainScreen(activity)
        }
    }

    @Test
    fun storeUrlOrNullUrlLeavesForMainScreen() {
        // Contains the host in CHECKED_URL, unlike other.
        val store = "https://play.google.com/store/apps/details?id=app"
        val other = "https://other.example/page"
        assertLeavesOnlyOn(
            { view, client ->
                view.loadUrl(other)
                client.onPageStarted(view, other, null)
                client.onPageFinished(view, other)
                // false means the WebView loads the page itself instead of the client intercepting
                // it.
                assertFalse(client.shouldOverrideUrlLoading(view, request(other)))
            },
            { view, client -> view.loadUrl(store); client.onPageStarted(view, store, null) },
            { view, client -> view.loadUrl(store); client.onPageFinished(view, store) },
            { view, client -> assertFalse(client.shouldOverrideUrlLoading(view, request(store))) },
            { _, client -> client.onPageFinished(null, null) },
        )
    }

    @Test
    fun hostLookupOrConnectErrorLeavesForMainScreenButHttpErrorDoesNot() {
        assertLeavesOnlyOn(
            { view, client ->
                client.onReceivedHttpError(view, request(HOME), null)
                client.onReceivedError(view, request(HOME), error(WebViewClient.ERROR_HOST_LOOKUP))
                client.onReceivedError(view, WebViewClient.ERROR_TIMEOUT, "timeout", HOME)
                view.loadUrl("$HOME/page")
                client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "lookup", "$HOME/page")
                // Loading HOME again makes it the current page for the leave cases that follow.
                view.loadUrl(HOME)
            },
            { view, client -> client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "lookup", HOME) },
            { view, client -> client.onReceivedError(view, request(HOME), error(WebViewClient.ERROR_CONNECT)) },
        )
    }

    @Test
    fun backGoesBackInWebHistoryAndNeverLeaves() {
        val activity = start() as ComponentActivity
        val webView = webView(activity)!!
        // The history becomes HOME and then HOME/page, so the first back lands on HOME.
        shadowOf(webView).pushEntryToHistory(HOME)
        shadowOf(webView).pushEntryToHistory("$HOME/page")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(HOME, webView.url)
        activity.onBackPressedDispatcher.onBackPressed()
        // The second back finds no history, so goBack is not called again. The press is still
        // consumed and the activity keeps running.
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        assertNotNull(webView(activity))

        // Leaving the web screen releases the view, and its onRelease removes the back callback.
        // The next press then reaches the activity and finishes it.
        shadowOf(webView).webViewClient.onPageFinished(null, null)
        assertMainScreen(activity)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /**
     * Only mode and accept types carry values. The other members return fixed defaults.
     */
    private fun params(mode: Int, vararg types: String) = object : FileChooserParams() {
        override fun getMode() = mode
        override fun getAcceptTypes() = arrayOf(*types)
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = null
    }

    @Test
    fun fileInputOffersPickerAndCameraAndDeliversTheResult() {
        val activity = start()
        val webView = webView(activity)!!
        // Collects every value handed to the page callback, in order, for the final comparison.
        val received = mutableListOf<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { received.add(it?.toList()) }
        fun choose(params: FileChooserParams): Triple<Intent, Intent, Uri> {
            assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, callback, params))
            // Pops the most recent launch, which is the chooser started by onShowFileChooser.
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
            val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
            val photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            // The capture target must be a content URI from the app's webview FileProvider.
            assertEquals("content://${activity.packageName}.webview.fileprovider", "${photo.scheme}://${photo.authority}")
            return Triple(chooser, picker, photo)
        }

        val (chooser, picker, _) = choose(params(FileChooserParams.MODE_OPEN_MULTIPLE, ".pdf", "image/*"))
        assertEquals(listOf("application/pdf", "image/*"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val picked = Uri.parse("content://documents/picked.pdf")
        // A single data URI is delivered as a one-element list.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        val other = Uri.parse("content://documents/other.pdf")
        val clip = ClipData.newRawUri(null, picked).apply { addItem(ClipData.Item(other)) }
        // Clip data with two items is delivered as both URIs, in order.
        shadowOf(activity).receiveResult(choose(params(FileChooserParams.MODE_OPEN_MULTIPLE)).first, Activity.RESULT_OK, Intent().apply { clipData = clip })

        val (cameraChooser, anyPicker, photo) = choose(params(FileChooserParams.MODE_OPEN))
        assertEquals(listOf("*/*"), anyPicker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        assertFalse(anyPicker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))
        // A null result intent falls back to the prepared camera file.
        shadowOf(activity).receiveResult(cameraChooser, Activity.RESULT_OK, null)
        val (thumbnailChooser, _, thumbnailPhoto) = choose(params(FileChooserParams.MODE_OPEN))
        // An empty intent has neither data nor clip data, so the capture file of this new request
        // is delivered.
        shadowOf(activity).receiveResult(thumbnailChooser, Activity.RESULT_OK, Intent())
        // A cancel delivers null.
        shadowOf(activity).receiveResult(choose(params(FileChooserParams.MODE_OPEN)).first, Activity.RESULT_CANCELED, null)

        // Five launches give five answers, and each camera case expects the capture URI prepared
        // by its own request.
        assertEquals(listOf(listOf(picked), listOf(picked, other), listOf(photo), listOf(thumbnailPhoto), null), received)
    }

    @Test
    fun networkIsAvailableOnlyOnWifiCellularOrEthernet() {
        val context: Context = start()
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        for ((transport, available) in listOf(
            NetworkCapabilities.TRANSPORT_WIFI to true,
            NetworkCapabilities.TRANSPORT_CELLULAR to true,
            NetworkCapabilities.TRANSPORT_ETHERNET to true,
            NetworkCapabilities.TRANSPORT_BLUETOOTH to false,
        )) {
            // Each round gives the active network exactly one transport, and Bluetooth alone
            // counts as offline.
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addTransportType(transport)
            shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
            assertEquals(available, isNetworkAvailable(context))
        }
        // With no active network, the check fails before any capabilities are read.
        shadowOf(manager).setActiveNetworkInfo(null)
        assertFalse(isNetworkAvailable(context))
    }
}
