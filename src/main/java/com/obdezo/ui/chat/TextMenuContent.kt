/*
 * Builds copy, delete and edit actions for the message held in selectedMessage and passes them to
 * TextMenu. Each action closes the menu by setting showTextMenu to false.
 */
package com.obdezo.ui.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.obdezo.controller.ChatViewModel
import com.obdezo.model.Message
import com.obdezo.ui.common.TextMenu

internal class TextMenuContent(
    private val context: Context,
    private val chatViewModel: ChatViewModel,
    private val selectedMessage: MutableState<Message?>,
    private val showTextMenu: MutableState<Boolean>
) {

    @Composable
    operator fun invoke() {
        // This is keyed only on context. selectedMessage is read when the action runs, so the
        // remembered lambda still copies the latest selection.
        val onCopy: () -> Unit = remember(context) {
            {
                val clipboard = context.getSystemService(ClipboardManager::class.java)
                // If the clipboard service is null, nothing is copied, but the menu still closes.
                clipboard?.setPrimaryClip(ClipData.newPlainText("label", selectedMessage.value?.text))
                showTextMenu.value = false
            }
        }

        val onDelete: () -> Unit = remember(chatViewModel) {
            {
                // With no selection, id 0 is passed to deleteMsg.
                chatViewModel.deleteMsg(selectedMessage.value?.id ?: 0L)
                showTextMenu.value = false
            }
        }
        
        // Not remembered, so it is rebuilt on each composition. The text goes into the input
        // field the way the field is fed.
        val onEdit: () -> Unit = {
            chatViewModel.updateInput(selectedMessage.value?.text ?: "")
            showTextMenu.value = false
        }

        TextMenu(
            onCopy = onCopy,
            onDelete = onDelete,
            onEdit = onEdit
        )
    }
}
