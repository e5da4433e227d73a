/*
 * A full-width purple button with fixed margins that only calls onClick. What the switch does is
 * decided by the caller.
 */
package com.obdezo.ui.chat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obdezo.ui.theme.btnPurple

@Composable
fun AiPersonaModeSwitchButton(onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = btnPurple)
    ) {
        Text("切换人设模式")
    }
}
