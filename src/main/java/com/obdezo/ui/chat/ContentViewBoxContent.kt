/*
 * Draws the chat screen body: a full-size box that clears keyboard focus when tapped, a list of
 * messages and a popup text menu for a selected message. State lives in the MutableState objects
 * passed in, which are shared with MessageItemContent and TextMenuContent; those write the
 * selected message, the bubble rectangle and the menu flag, and this class reads them to decide
 * whether the popup shows. Several LaunchedEffects drive the list: one loads earlier messages, two
 * move to the end when the message count changes, one closes the text menu during a scroll, and
 * one hides the view model's toast when the user drags.
 */
package com.obdezo.ui.chat

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import com.obdezo.controller.ChatViewModel
import com.obdezo.model.Message
import com.obdezo.model.User

/**
 * Takes State and MutableState holders rather than plain values, so reads inside invoke subscribe
 * this composition and a write from any holder of the same object reaches all of them.
 */
internal class ContentViewBoxContent(
    private val focusManager: FocusManager,
    private val messagesDelegate: State<List<Message>>,
    private val userInfoDelegate: State<User?>,
    private val chatViewModel: ChatViewModel,
    private val menuPositionProvider: PopupPositionProvider,
    private val aiAvatarDelegate: MutableState<Bitmap?>,
    private val showTextMenuDelegate: MutableState<Boolean>,
    private val textMenuStateChangedDelegate: MutableState<Boolean>,
    private val showingTimestampForDelegate: MutableState<Long?>,
    private val selectedMessageDelegate: MutableState<Message?>,
    private val bubbleGlobalRectDelegate: MutableState<Rect>,
    private val userAvatarDelegate: MutableState<Bitmap?>,
    private val context: Context
) {
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // These delegated reads happen inside invoke, so any change to the message list, the menu
        // flag or the selection recomposes this content.
        val messages by messagesDelegate
        // Declared var, so assigning showTextMenu here writes straight back into the shared
        // showTextMenuDelegate.
        var showTextMenu by showTextMenuDelegate
        val selectedMessage by selectedMessageDelegate

        // A click handler with no indication and its own interaction source makes a tap on empty
        // space drop focus without showing a ripple.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = { focusManager.clearFocus() }
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // State
            val lastScrollTime = remember { mutableStateOf(0L) }

            // LazyList state for scroll control
            val listState = rememberLazyListState()

            // Scrolling to the top loads the 20 messages before the oldest shown.
            val isLoadingEarlier = remember { mutableStateOf(false) }
            LaunchedEffect(listState) {
                // Gets the State holders instead of their current values, so this long-running
                // effect can read the latest user and messages as they change.
                loadEarlierMessagesEffect(isLoadingEarlier, chatViewModel, userInfoDelegate, messagesDelegate, listState)
            }

            val tempShowSideMenu = remember { mutableStateOf(false) }

            // Effects (Scroll Logic)

            // Scroll to end when messages change
            LaunchedEffect(messages.size) {
                if (messages.isNotEmpty() && !tempShowSideMenu.value) {
                    // Targets the last index, so with 5 messages it animates to item 4.
                    listState.animateScrollToItem(messages.size - 1)
                    lastScrollTime.value = System.currentTimeMillis()
                }
            }

            // Keep the list at the end once the new item is laid out
            LaunchedEffect(messages.size) {
                if (messages.isNotEmpty()) {
                    // Jumps without animation to the same last index, so the list ends at the
                    // bottom even if the animated scroll above stops early.
                    listState.scrollToItem(messages.size - 1)
                    lastScrollTime.value = System.currentTimeMillis()
                }
            }

            // Scroll state observation
            val hideMenu = remember { mutableStateOf(false) }
            // Keyed on the remembered listState, so this collector starts once and survives
            // recompositions.
            LaunchedEffect(listState) {
                // snapshotFlow emits only when the flag changes, so the collector runs once when a
                // scroll starts and once when it stops; the menu is closed at the start and is not
                // reopened at the stop.
                snapshotFlow { listState.isScrollInProgress }
                    .collect { scrolling ->
                        hideMenu.value = scrolling
                        // The text menu would stay where the bubble was, so a scroll closes it.
                        if (scrolling) showTextMenu = false
                    }
            }
            // The toast is hidden when the user drags the list and there is at least one message;
            // the scroll to a new message keeps it.
            val isDragged by listState.interactionSource.collectIsDraggedAsState()
            // Keyed on isDragged, so this runs again both when a drag starts and when it ends;
            // only the start, with at least one message, hides the toast.
            LaunchedEffect(isDragged) {
                if (isDragged && messages.isNotEmpty()) {
                    chatViewModel.hideToast()
                }
            }

            // Main Chat View

            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.White),
                state = listState
            ) {
                // Each row builds a MessageItemContent over the whole list and the shared state,
                // then calls it with the item scope and the row index rather than the message
                // itself.
                itemsIndexed(messages) { index, message ->
                    MessageItemContent(
                        messages,
                        aiAvatarDelegate,
                        showTextMenuDelegate,
                        textMenuStateChangedDelegate,
                        showingTimestampForDelegate,
                        selectedMessageDelegate,
                        bubbleGlobalRectDelegate,
                        userAvatarDelegate
                    )(this, index)
                }
            }

            // Text Selection Menu Overlay
            if (showTextMenu && selectedMessage != null) {
                // Placement comes from menuPositionProvider; a dismiss request clears only the
                // menu flag and leaves the selected message set.
                Popup(
                    popupPositionProvider = menuPositionProvider,
                    onDismissRequest = {
                        showTextMenu = false
                    },
                ) {
                    // Receives the selection and menu-flag holders, so its actions can read the
                    // chosen message and close the menu.
                    TextMenuContent(
                        context,
                        chatViewModel,
                        selectedMessageDelegate,
                        showTextMenuDelegate
                    )()
                }
            }
        }
    }
}
