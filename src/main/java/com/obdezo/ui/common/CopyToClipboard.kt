/*
 * Shows a Copy button that puts the given text on the system clipboard as plain text.
 */
package com.obdezo.ui.common

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun CopyToClipboard(text: String) {
    val context = LocalContext.current
    // Remembered per text and context, so the click lambda is rebuilt only when either changes; if
    // no clipboard service is returned, the click does nothing.
    val clipboardManager: () -> Unit = remember(text, context) {
        {
            context.getSystemService(ClipboardManager::class.java)
                ?.setPrimaryClip(ClipData.newPlainText("label", text))
        }
    }

    Button(onClick = clipboardManager) {
        Text("Copy")
    }
}
