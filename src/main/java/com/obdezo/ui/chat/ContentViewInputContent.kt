/*
 * Draws the chat input bar: a typing indicator that slides in and out above a row holding a text
 * field and a send button. The field shows inputText exactly as the caller passes it, and each
 * keystroke goes only to chatViewModel.updateInput, so typed text appears only once the caller
 * recomposes with the new value. Sending also goes through the view model. Non-blank text is sent
 * and then cleared, and blank text shows a toast instead. The caller's focusRequester is attached
 * to the field so that focus can be moved into it from outside.
 */
package com.obdezo.ui.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.obdezo.controller.ChatViewModel

/**
 * The input bar; the typing indicator shows while showTypingView is set by the view model.
 */
@Composable
fun contentViewInputContent(
    chatViewModel: ChatViewModel,
    inputText: String,
    showTypingView: Boolean,
    focusRequester: FocusRequester,
) {
    Column(
        modifier = Modifier.fillMaxWidth().background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The indicator fades in while sliding from half its own height, so a 40 px tall indicator
        // starts 20 px below its resting place. It leaves the same way whenever showTypingView
        // turns false.
        AnimatedVisibility(
            visible = showTypingView,
            enter = fadeIn() + slideInVertically(initialOffsetY = { it / 2 }),
            exit = fadeOut() + slideOutVertically(targetOffsetY = { it / 2 }),
            content = ContentViewComposableSingletons.typingIndicator
        )
        // The ime insets padding adds the soft keyboard's height below the row, so the field and
        // button stay above the keyboard while it is open.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(8.dp)
                .windowInsetsPadding(WindowInsets.ime),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the field all the row width the send button leaves over.
            OutlinedTextField(
                value = inputText,
                onValueChange = {
                    chatViewModel.updateInput(it)
                }, // 更新输入状态
                modifier = Modifier.weight(1f).padding(8.dp).focusRequester(focusRequester),
                shape = MaterialTheme.shapes.small,
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.White,
                    unfocusedContainerColor = Color.White,
                    disabledContainerColor = Color.White,
                    cursorColor = Color.Black,
                    // 边框颜色
                    focusedIndicatorColor = Color(0xFFC4C3D0),
                    unfocusedIndicatorColor = Color(0xFFC4C3D0),
                    disabledIndicatorColor = Color(0xFFC4C3D0),
                )
            )
            IconButton(
                onClick = {
                    // 处理发送逻辑
                    if (inputText.isNotBlank()) {
                        // The check uses isNotBlank, so text made only of spaces or newlines is
                        // not sent and gets the toast. The input is cleared only after sendMessage
                        // has been called.
                        chatViewModel.sendMessage() // 发送消息
                        chatViewModel.updateInput("") // 清空输入框
                        // The early return skips the empty-content toast after a successful send.
                        return@IconButton
                    }
                    chatViewModel.showToast("发送内容不能为空")
                },
                content = ContentViewComposableSingletons.sendIcon
            )
        }
    }
}
