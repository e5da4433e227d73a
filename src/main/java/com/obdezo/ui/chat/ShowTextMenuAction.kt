/*
 * Builds the callback that opens the text menu for a message. It stores the message and its bubble
 * rect before it sets showTextMenu, so the menu reads both once it shows.
 */
package com.obdezo.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

import com.obdezo.model.Message

internal fun showTextMenuAction(
    selectedMessage: MutableState<Message?>,
    bubbleGlobalRect: MutableState<Rect>,
    showTextMenu: MutableState<Boolean>,
): (Message, Rect) -> Unit {
    return { message, rect ->
        selectedMessage.value = message
        bubbleGlobalRect.value = rect
        showTextMenu.value = true
    }
}
