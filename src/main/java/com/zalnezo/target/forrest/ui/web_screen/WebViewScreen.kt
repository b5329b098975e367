/*
 * Hosts a full-screen WebView that loads a start page, keeps the back button inside the web
 * history, and answers page file inputs with a system chooser that offers documents and a camera
 * capture. AndroidView builds and configures the view once. MainWebViewClient receives
 * onMainClick, and FileChromeClient receives the result launcher and the context. pickerIntent
 * stores the page callback and findPhotoIntent stores the capture target in two top-level
 * variables. The launcher's result lambda reads both later, so every launch must follow those
 * writes. isNetworkAvailable is a separate transport check that MainActivity uses to pick its
 * start screen.
 */
package com.zalnezo.target.forrest.ui.web_screen

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Environment
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Log
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException

/**
 * Default for url. Both factory and update load it.
 */
private const val URL = "https://webview-home.example"
internal const val CHECKED_URL = "play.google.com"

/**
 * Shared by the chooser launch and its result. pickerIntent overwrites it on every file request,
 * so only the most recent page callback receives a result.
 */
private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
/**
 * findPhotoIntent sets this before every chooser launch. It stays null when the capture file could
 * not be created.
 */
private var imageOutputFileUri: Uri? = null

/**
 * The clients and the back callback are created inside factory, so they keep the onMainClick and
 * url of the first composition. A later url reaches the view only through update.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebViewScreen(
    modifier: Modifier = Modifier,
    url: String = URL,
    onMainClick: () -> Unit
) {
    // Read during composition and handed to FileChromeClient together with the launcher.
    val localContext = LocalContext.current

    // Picked files are delivered if present, otherwise the camera output target.
    val activityResultLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        // A cancelled chooser answers null. A data URI counts as a picked file, even when a camera
        // target was also prepared; a multiple pick comes as clip data.
        val clipData = it.data?.clipData
        // Branches are tried in order, so a cancel wins over any data, and a single data URI wins
        // over clip data. For example, RESULT_OK with data set to one document answers
        // arrayOf(that URI).
        when {
            it.resultCode != Activity.RESULT_OK -> mFilePathCallback?.onReceiveValue(null)

            it.data?.data != null -> {
                it.data?.data?.let { uri -> mFilePathCallback?.onReceiveValue(arrayOf(uri)) }
            }

            // Reached only when data.data is null. Two picked items give a two-element array in
            // clip order.
            clipData != null -> {
                mFilePathCallback?.onReceiveValue(
                    Array(clipData.itemCount) { i -> clipData.getItemAt(i).uri }
                )
            }

            // With no picked file, the camera is taken to have written to EXTRA_OUTPUT, so the
            // prepared file URI is returned.
            imageOutputFileUri != null -> {
                // The !! repeats the branch test because a top-level var cannot be smart-cast.
                mFilePathCallback?.onReceiveValue(arrayOf(imageOutputFileUri!!))
            }

            else -> mFilePathCallback?.onReceiveValue(null)
        }
    }

    // This is null when there is no dispatcher owner, and then no back callback is registered.
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher

    // Scaffold passes its content padding as it, and that padding is added to the caller's
    // modifier.
    Scaffold {
        val paddedModifier = modifier.padding(it)

        AndroidView(
            factory = {
                WebView(it).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )

                    // The client holds onMainClick, which is how page events can switch
                    // MainActivity to its main screen.
                    webViewClient = MainWebViewClient(
                        onMainClick = onMainClick,
                        url = url
                    )

                    // Gets the launcher created above, so chooser results come back to the lambda
                    // that reads mFilePathCallback and imageOutputFileUri.
                    webChromeClient = FileChromeClient(activityResultLauncher, localContext)

                    settings.apply {
                        domStorageEnabled = true
                        javaScriptCanOpenWindowsAutomatically = true
                        javaScriptEnabled = true
                        loadWithOverviewMode = true
                        useWideViewPort = true
                    }

                    settings.domStorageEnabled = true
                    settings.javaScriptCanOpenWindowsAutomatically = true
                    // CookieManager is a process-wide singleton, so this turns on cookies for
                    // every WebView in the app.
                    CookieManager.getInstance().setAcceptCookie(true)

                    settings.apply {
                        javaScriptEnabled = true
                        loadWithOverviewMode = true
                        useWideViewPort = true
                        domStorageEnabled = true
                        databaseEnabled = true
                        setSupportZoom(false)
                        // File and content access let pages in this view load file: and content:
                        // URLs.
                        allowFileAccess = true
                        allowContentAccess = true
                        loadWithOverviewMode = true
                        useWideViewPort = true
                    }

                    // Back navigates inside the web history instead of leaving the screen. The
                    // tag keeps the callback so that onRelease removes it with the view.
                    tag = backDispatcher?.addCallback(onBackPressed = {
                        if (canGoBack()) {
                            // The callback stays enabled, so back is consumed even with no history
                            // and the screen is not left.
                            goBack()
                        }
                    })

                    loadUrl(url)
                }
            },
            modifier = paddedModifier,
            update = { webView: WebView ->
                webView.loadUrl(url)
            },
            onRelease = { webView: WebView ->
                (webView.tag as OnBackPressedCallback?)?.remove()
            },
        )
    }
}

/**
 * Offers the camera capture intent as an initial chooser entry next to GET_CONTENT. Returning true
 * tells WebView the callback will be answered later.
 */
fun pickerIntent(
    callback: ValueCallback<Array<Uri>>?,
    acceptTypes: Array<String>,
    allowMultiple: Boolean?,
    activityResultLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context
): Boolean {
    // Stored before launch so the result lambda can answer this request.
    mFilePathCallback = callback

    val intentList: MutableList<Intent> = ArrayList()
    // Calling findPhotoIntent first replaces imageOutputFileUri. A result without data then refers
    // to this request's capture file, not an older one.
    intentList.add(findPhotoIntent(context))

    val selectionIntent = getFileChooserIntent(acceptTypes, allowMultiple)
    val chooserIntent = Intent(Intent.ACTION_CHOOSER).apply {
        putExtra(Intent.EXTRA_INTENT, selectionIntent)
        // The camera intent is listed beside the apps that answer the GET_CONTENT selection
        // intent.
        putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toTypedArray<Parcelable>())
    }

    // The outcome arrives in the result lambda in WebViewScreen, which answers the stored
    // callback.
    activityResultLauncher.launch(chooserIntent)
    return true
}

private fun findPhotoIntent(context: Context): Intent {
    val captureType = MediaStore.ACTION_IMAGE_CAPTURE
    val takePictureIntent = Intent(captureType)
    // The temp file is created now, before the user chooses, so it exists even if a document is
    // picked instead.
    imageOutputFileUri = getOutputUri(captureType, context)
    // If file creation failed, EXTRA_OUTPUT holds null, and a result with no data then falls to
    // the null answer.
    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageOutputFileUri)
    return takePictureIntent
}

private fun getOutputUri(intentType: String, context: Context): Uri? {
    var file: File? = null
    try {
        file = getCaptureFile(intentType, context)
    } catch (e: IOException) {

        // An IOException is logged and turned into a null URI instead of aborting the chooser.
        Log.e("web_view", "Error occurred while creating the File", e)
        e.printStackTrace()
    }
    return if (file == null) {
        null
    } else {
        // The authority must match a FileProvider declared as "<package>.webview.fileprovider", or
        // getUriForFile throws IllegalArgumentException.
        FileProvider.getUriForFile(
            context,
            context.packageName + ".webview.fileprovider",
            file
        )
    }
}

@Throws(IOException::class)
private fun getCaptureFile(intentType: String, context: Context): File? {
    var prefix = ""
    var directoryType: String? = ""
    var fileExt: String? = ""
    // findPhotoIntent passes only ACTION_IMAGE_CAPTURE. Any other type would keep the empty
    // prefix, which createTempFile rejects because a prefix needs at least three characters.
    when (intentType) {
        MediaStore.ACTION_IMAGE_CAPTURE -> {
            prefix = "image"
            fileExt = ".jpg"
            directoryType = Environment.DIRECTORY_PICTURES
        }
        MediaStore.ACTION_VIDEO_CAPTURE -> {
            prefix = "video"
            fileExt = ".mp4"
            directoryType = Environment.DIRECTORY_MOVIES
        }
    }
    // Files go to the app-specific external root. createTempFile puts a generated part between
    // prefix and suffix, e.g. image123456.jpg. If the directory is null, the system temp directory
    // is used.
    val storageDir = context.getExternalFilesDir(null)
    return File.createTempFile(prefix, fileExt, storageDir)
}

private fun getFileChooserIntent(acceptTypes: Array<String>, allowMultiple: Boolean?): Intent? {
    val i = Intent(Intent.ACTION_GET_CONTENT)
    i.addCategory(Intent.CATEGORY_OPENABLE)
    // The wildcard type admits every file, and EXTRA_MIME_TYPES then narrows what the picker
    // offers.
    i.setType("*/*")
    i.putExtra(Intent.EXTRA_MIME_TYPES, getAcceptedMimeType(acceptTypes))
    // A null allowMultiple stores a null extra, and getBooleanExtra then returns its default.
    i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
    return i
}

private fun getAcceptedMimeType(types: Array<String>): Array<String?> {
    if (types.isEmpty()) {
        val DEFAULT_MIME_TYPES = "*/*"
        return arrayOf(DEFAULT_MIME_TYPES)
    }
    val mimeTypes = arrayOfNulls<String>(types.size)
    for ((i, t) in types.withIndex()) {
        // Matches one dot plus word characters only, so ".tar.gz" or "pdf" pass through unchanged.
        val regex = Regex("\\.\\w+")
        if (regex.matches(t)) {
            // For example, ".pdf" becomes "pdf" and then "application/pdf". An extension
            // MimeTypeMap does not know leaves a null entry in the array.
            mimeTypes[i] = getMimeTypeFromExtension(t.replace(".", ""))
        } else {
            mimeTypes[i] = t
        }
    }
    return mimeTypes
}

/**
 * Returns null both for a null extension and for one that MimeTypeMap cannot map.
 */
private fun getMimeTypeFromExtension(extension: String?): String? {
    var type: String? = null
    if (extension != null) {
        val mime = MimeTypeMap.getSingleton()
        type = mime.getMimeTypeFromExtension(extension)
    }
    return type
}

/**
 * True only for Wi-Fi, cellular or Ethernet transports. Other transports count as offline, and
 * internet reachability is not checked.
 */
fun isNetworkAvailable(context: Context): Boolean {
    // A missing ConnectivityManager, no active network or missing capabilities all count as
    // offline.
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
    if (cm == null) {
        return false
    }
    val network = cm.activeNetwork
    if (network == null) {
        return false
    }
    val networkCapabilities = cm.getNetworkCapabilities(network)
    return (networkCapabilities != null
            && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
            )
}
