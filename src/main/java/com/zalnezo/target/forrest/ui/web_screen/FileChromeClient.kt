/*
 * Sends a WebView page's file-input request to pickerIntent. It passes along the page's
 * ValueCallback, the accepted MIME types, whether more than one file may be chosen, and the
 * Compose activity-result launcher and context supplied at construction.
 */
package com.zalnezo.target.forrest.ui.web_screen

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

class FileChromeClient(
    private val activityResultLauncher:
    ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val context: Context
) : WebChromeClient() {
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // The Boolean from pickerIntent goes straight back to the WebView. Under the
        // WebChromeClient contract, true means the callback will be answered later.
        return pickerIntent(
            callback = filePathCallback,
            acceptTypes = fileChooserParams.acceptTypes,
            allowMultiple = fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE,
            activityResultLauncher = activityResultLauncher,
            context = context
        )
    }
}
