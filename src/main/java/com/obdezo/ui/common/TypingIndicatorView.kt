/*
 * A static gray line of text with no animation, placed by the caller's modifier. The caller
 * decides when it shows.
 */
package com.obdezo.ui.common

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** Shown while the AI's reply is awaited. */
@Composable
fun TypingIndicatorView(modifier: Modifier = Modifier) {
    Row(modifier = modifier) {
        Text("对方正在输入…", color = Color.Gray)
    }
}
