/*
 * Colours follow msg.received. Received messages are black on light gray and sent ones are white
 * on MsgBgMe. A null text shows as an empty bubble.
 */
package com.obdezo.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.obdezo.model.Message
import com.obdezo.ui.theme.MsgBgMe

/** One message's text; a long press reports the message with the bubble's bounds in the window. */
@Composable
fun TextBubble(msg: Message, onClick: () -> Unit, onLongClick: (Message, Rect) -> Unit) {
    // Updated on every layout pass and kept across recompositions by remember. It stays Rect.Zero
    // until the bubble is first placed.
    var bounds by remember { mutableStateOf(Rect.Zero) }
    Text(
        text = msg.text ?: "",
        color = if (msg.received) Color.Black else Color.White,
        modifier = Modifier
            .onGloballyPositioned { bounds = it.boundsInWindow() }
            .background(if (msg.received) Color(0xFFF0F0F0) else MsgBgMe, RoundedCornerShape(12.dp))
            .combinedClickable(onClick = onClick, onLongClick = { onLongClick(msg, bounds) })
            .padding(horizontal = 12.dp, vertical = 8.dp)
    )
}
