package com.obdezo.ui.chat

import com.obdezo.controller.ChatViewModel
import kotlinx.coroutines.delay

/**
 * Hides the toast after two seconds.
 */
internal suspend fun hideToastAfterDelay(chatViewModel: ChatViewModel) {
    // delay is cancellable, so if the caller's coroutine is cancelled during the wait, hideToast
    // is never called.
    delay(2000)
    chatViewModel.hideToast()
}
