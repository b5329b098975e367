/*
 * Chooses between the web screen and a plain text screen showing the app name, starting from a
 * connectivity check made in each onCreate. The choice is kept in saved instance state, so once
 * the web screen has handed over, a recreated activity stays on the text screen.
 */
package com.zalnezo.target.forrest

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.zalnezo.target.forrest.ui.web_screen.WebViewScreen
import com.zalnezo.target.forrest.ui.web_screen.isNetworkAvailable

/**
 * Shows the web screen until its onMainClick hands over to the main screen. With no network the
 * app opens on the main screen.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val networkAvailable = isNetworkAvailable(this)
        setContent {
            // networkAvailable only seeds the first composition. After recreation the restored
            // value wins, so a saved false beats a fresh true check.
            var showWeb by rememberSaveable { mutableStateOf(networkAvailable) }
            if (showWeb) {
                WebViewScreen(onMainClick = { showWeb = false })
            } else {
                Text(text = stringResource(R.string.app_name))
            }
        }
    }
}
