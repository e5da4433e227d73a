/*
 * Shows a dark translucent message box centred over the screen while isVisible is true. Nothing
 * here hides it after a delay; it goes only when the caller flips isVisible or stops composing it.
 */
package com.obdezo.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** A short message over the screen's centre; a tap on it dismisses it. */
@Composable
fun ToastView(message: String, isVisible: Boolean = true, onDismiss: () -> Unit) {
    if (!isVisible) return
    // The full-screen box only centres the message and has no click handler, so just the message
    // itself calls onDismiss.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            text = message,
            color = Color.White,
            modifier = Modifier
                .background(Color(0xCC333333), RoundedCornerShape(8.dp))
                .clickable { onDismiss() }
                .padding(horizontal = 16.dp, vertical = 10.dp)
        )
    }
}
