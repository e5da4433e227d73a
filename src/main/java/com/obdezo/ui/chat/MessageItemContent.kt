/*
 * Draws one chat row in a lazy list, picked by index. Received messages sit at the start, with the
 * AI avatar before the bubble. Sent messages sit at the end, with the user avatar after the
 * bubble. The row shares MutableState holders with the rest of the screen. A tap toggles the text
 * menu and timestamp state for this message, and a long press fills in the selected message and
 * bubble bounds for the menu.
 */
package com.obdezo.ui.chat

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.obdezo.model.Message
import com.obdezo.ui.common.TextBubble

internal class MessageItemContent(
    private val items: List<Message>,
    private val aiAvatar: MutableState<Bitmap?>,
    private val showTextMenu: MutableState<Boolean>,
    private val textMenuStateChanged: MutableState<Boolean>,
    private val showingTimestampFor: MutableState<Long?>,
    private val selectedMessage: MutableState<Message?>,
    private val bubbleGlobalRect: MutableState<Rect>,
    private val userAvatar: MutableState<Bitmap?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws if index is outside the list, so the caller must pass an index taken
        // from items.
        val msg = items[index]

        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = if (msg.received) Arrangement.Start else Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            if (msg.received) {
                AvatarView(aiAvatar.value?.asImageBitmap())
                Spacer(modifier = Modifier.width(8.dp))
            }

            // weight(1f) gives the column the width left after the avatar and spacer, so a long
            // bubble wraps instead of pushing the avatar out of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = if (msg.received) Alignment.Start else Alignment.End
            ) {
                // The key is msg, so the tap handler is rebuilt when this slot shows a different
                // message and never toggles a stale one.
                val onClick = remember(msg) {
                    {
                        toggleTextMenuAction(
                            message = msg,
                            showTextMenu = showTextMenu,
                            textMenuStateChanged = textMenuStateChanged,
                            showingTimestampFor = showingTimestampFor
                        )
                    }
                }
                
                // With no key, the long-press handler is built once and kept across
                // recompositions; its inputs are the same state holders on every pass.
                val onLongClick = remember {
                    showTextMenuAction(
                        selectedMessage = selectedMessage,
                        bubbleGlobalRect = bubbleGlobalRect,
                        showTextMenu = showTextMenu
                    )
                }
                
                TextBubble(msg, onClick = onClick, onLongClick = onLongClick)
                // Reading showingTimestampFor.value here subscribes the row, so it recomposes
                // whenever that state changes.
                TimestampView(msg, showingTimestampFor.value)
            }

            if (!msg.received) {
                Spacer(modifier = Modifier.width(8.dp))
                AvatarView(userAvatar.value?.asImageBitmap())
            }
        }
    }
}
