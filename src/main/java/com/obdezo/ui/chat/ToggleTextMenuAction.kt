/*
 * Handles a tap on a message. While no text menu is open and none has just changed, the tap
 * toggles that message's timestamp; otherwise it only closes the menu.
 */
package com.obdezo.ui.chat

import androidx.compose.runtime.MutableState

import com.obdezo.model.Message

internal fun toggleTextMenuAction(
    message: Message,
    showTextMenu: MutableState<Boolean>,
    textMenuStateChanged: MutableState<Boolean>,
    showingTimestampFor: MutableState<Long?>
) {
    // 文本菜单未打开时切换时间戳显示，否则关闭文本菜单
    if (!showTextMenu.value && !textMenuStateChanged.value) {
        val lastClickId = showingTimestampFor.value
        // Tapping a different message moves the timestamp to it, and tapping the same one again
        // hides it, so at most one timestamp shows.
        if (lastClickId == null || lastClickId != message.id) {
            showingTimestampFor.value = message.id
        } else {
            showingTimestampFor.value = null
        }
    } else {
        // Both flags are reset, so the next tap toggles timestamps again.
        showTextMenu.value = false
        textMenuStateChanged.value = false
    }
}
