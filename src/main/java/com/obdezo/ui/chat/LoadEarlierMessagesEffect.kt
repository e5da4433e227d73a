/*
 * Loads older history when the user scrolls near the top of the message list, suspending while it
 * watches the first visible index. isLoadingEarlier is shared with the loadMoreMessages callback,
 * so no new request starts until the previous one reports back.
 */
package com.obdezo.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.drop

import com.obdezo.controller.ChatViewModel
import com.obdezo.model.Message
import com.obdezo.model.User

internal suspend fun loadEarlierMessagesEffect(
    isLoadingEarlier: MutableState<Boolean>,
    chatViewModel: ChatViewModel,
    userInfo: State<User?>,
    messages: State<List<Message>>,
    listState: LazyListState,
) {
    // The position the list opens at is skipped, so only a move to the top loads earlier messages.
    snapshotFlow { listState.firstVisibleItemIndex }
        .drop(1)
        .collect { firstIndex ->
            // 检查是否有更早消息可加载
            if (messages.value.isEmpty()) return@collect

            // An index of 3 or less counts as near the top, so the load begins a few rows before
            // the very first message is reached.
            if (!isLoadingEarlier.value && firstIndex <= 3) {
                isLoadingEarlier.value = true
                val userId = userInfo.value?.user_id ?: return@collect
                // The id of the first loaded message is the anchor for the request. The callback
                // clears the flag so the next scroll can load again.
                chatViewModel.loadMoreMessages(userId, messages.value.first().id) {
                    isLoadingEarlier.value = false
                }
            }
        }
}
