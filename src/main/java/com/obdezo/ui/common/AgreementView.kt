/*
 * Shows a web page in a platform WebView, hosted in Compose through AndroidView with JavaScript
 * on, above a full-width button. Pressing the button calls the dismiss callback first, then the
 * agree callback if one was passed.
 */
package com.obdezo.ui.common

import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun AgreementView(onAgree: (() -> Unit)? = null, onDismiss: () -> Unit) {
    // The web view takes weight 1, so it fills all the height left over after the 16dp spacer and
    // the 52dp button.
    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        // 1. 加载 HTML 页面
        ComposeWebView(
            url = "https://app.example//agreement.html",
            modifier = Modifier.weight(1f).fillMaxWidth()
        )

        Spacer(modifier = Modifier.height(16.dp))

        // 2. 底部操作按钮
        Button(
            onClick = { onDismiss(); onAgree?.invoke() },
            modifier = Modifier.fillMaxWidth().height(52.dp)
        ) {
            AgreementButtonLabel()
        }
    }
}

// ======================== Compose WebView ========================
// Compose Android 版 WebView，使用 AndroidView 封装系统 WebView
@Composable
fun ComposeWebView(url: String, modifier: Modifier = Modifier) {
    // The factory block creates the WebView and loads the url. The update block loads the url
    // again, so a new url passed on recomposition replaces the page in the same WebView.
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                // MATCH_PARENT lets the view fill the bounds that the modifier gives it.
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                settings.javaScriptEnabled = true
                loadUrl(url)
            }
        },
        modifier = modifier,
        update = { webView ->
            webView.loadUrl(url)
        }
    )
}
