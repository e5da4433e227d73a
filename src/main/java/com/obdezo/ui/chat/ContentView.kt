/*
 * Builds the chat screen and the timestamp shown under a selected message. ContentView gets the
 * chat and AI profile view models from the local view model store, reads login and register flags
 * from the AuthViewModel it is given, and keeps screen state in remembered MutableState objects.
 * Those objects go to the header, input bar, message area, side menu and search overlay, so each
 * child can change them. Effects load avatars, open settings and hide the toast. AnimatedContent,
 * placed after the Box, animates the login, register and signed-in states.
 */
package com.obdezo.ui.chat

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.obdezo.controller.AIProfileViewModel
import com.obdezo.controller.AuthViewModel
import com.obdezo.controller.ChatViewModel
import com.obdezo.model.Message
import com.obdezo.ui.common.SideMenu
import com.obdezo.ui.common.ToastView
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun ContentView(
    authViewModel: AuthViewModel,
    navController: NavController
) {
    val context = LocalContext.current
    // Kept by the chat's back stack entry, so input and messages outlast a visit to another screen
    // or a recreated activity, and the view model is cleared with the entry.
    val chatViewModel: ChatViewModel = viewModel()
    // The same instance goes to both the header and the AIProfileView inside the side menu, so
    // both work on one profile state.
    val aiProfileViewModel: AIProfileViewModel = viewModel()

    // Kept as a State object, not only delegated, because loadAvatars and ContentViewBoxContent
    // take the State and read its current value when they run.
    val userInfoState = authViewModel.userInfo.collectAsState()
    val userInfo by userInfoState
    val needsLogin by authViewModel.needsLogin.collectAsState()
    val needsRegister by authViewModel.needsRegister.collectAsState()
    // Login wins over register: if both flags are true, the result is "login". It is "none" only
    // when both are false.
    val authState = if (needsLogin) "login" else if (needsRegister) "register" else "none"

    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current

    val inputText = chatViewModel.inputText
    val showToast = chatViewModel.showToast
    val toastMessage = chatViewModel.toastMessage

    // -----------------------------------------------------------------
    // View & interaction state
    // -----------------------------------------------------------------
    val isSidebarOpen = remember { mutableStateOf(false) }
    val showTextMenu = remember { mutableStateOf(false) }
    val selectedMessage = remember { mutableStateOf<Message?>(null) }
    val isSearchOpen = remember { mutableStateOf(false) }
    val showTypingView = chatViewModel.showTypingView
    val aiAvatar = remember { mutableStateOf<Bitmap?>(null) }
    val userAvatar = remember { mutableStateOf<Bitmap?>(null) }
    val textMenuStateChanged = remember { mutableStateOf(false) }
    // State for timestamp
    val selectedMessageId = remember { mutableStateOf<Long?>(null) }
    val requester = remember { FocusRequester() }
    val isSettingRequested = remember { mutableStateOf(false) }
    // Starts as Rect.Zero until a message bubble reports its bounds. It is shared with
    // ContentViewBoxContent and with the menu position provider below.
    val bubbleGlobalRect = remember { mutableStateOf(Rect.Zero) }

    // Menu position provider, recreated when the bubble bounds change
    val menuPositionProvider = remember(bubbleGlobalRect.value) {
        // The provider gets the MutableState itself. Keying remember on its value also builds a
        // new provider each time the rect changes.
        ContentViewMenuPositionProvider(bubbleGlobalRect)
    }

    // -----------------------------------------------------------------
    // Side effects on user change, and when the side menu (where the AI avatar is picked) opens
    // or closes
    // -----------------------------------------------------------------
    LaunchedEffect(userInfo?.user_id, isSidebarOpen.value) {
        // Before user info arrives, nothing loads. user_id is a key, so the effect starts again
        // once it does arrive. Closing the menu through onDismiss changes the other key and
        // reloads the avatars.
        if (userInfo != null) {
            loadAvatars(userInfoState, context, chatViewModel, aiAvatar, userAvatar)
        }
    }

    // Collect messages from viewModel
    val messages = chatViewModel.messages.collectAsState()

    // -----------------------------------------------------------------
    // Main UI: Scaffold + Sidebar + Search overlay
    // -----------------------------------------------------------------
    Box(modifier = Modifier.fillMaxSize()) {
        // Main chat UI
        Scaffold(
            topBar = {
                ContentViewHeader(
                    aiProfileViewModel,
                    isSidebarOpen,
                    isSearchOpen,
                    isSettingRequested
                )
            },
            bottomBar = {
                contentViewInputContent(
                    chatViewModel,
                    inputText,
                    showTypingView,
                    requester
                )
            },
            containerColor = Color.White
        ) { paddingValues ->
            ContentViewBoxContent(
                focusManager,
                messages,
                userInfoState,
                chatViewModel,
                menuPositionProvider,
                aiAvatar,
                showTextMenu,
                textMenuStateChanged,
                selectedMessageId,
                selectedMessage,
                bubbleGlobalRect,
                userAvatar,
                context
            )(paddingValues)
        }

        // Navigate to setting when requested, from an effect rather than during composition; the
        // request is cleared so a recomposition during the transition doesn't push the screen again
        if (isSettingRequested.value) {
            LaunchedEffect(Unit) {
                isSettingRequested.value = false
                navController.navigate("setting")
            }
        }

        // Toast
        if (showToast) {
            // The key is Unit, so a new toast that arrives while showToast is still true does not
            // restart the three-second timer. Turning showToast false removes the effect and
            // cancels the delay.
            LaunchedEffect(Unit) {
                delay(3000)
                chatViewModel.hideToast()
            }
            // This is only reached while showToast is true. The dismiss callback uses the same
            // hideToast as the timer.
            ToastView(message = toastMessage, isVisible = showToast) { chatViewModel.hideToast() }
        }

        // Sidebar overlay (MUST be above Scaffold)
        SideMenu(
            isOpen = isSidebarOpen.value,
            onDismiss = { isSidebarOpen.value = false }
        ) {
            AIProfileView(
                isSidebarOpen,
                aiProfileViewModel,
                authViewModel,
                navController
            )
        }

        // Search overlay (top-most)
        if (isSearchOpen.value) {
            // When userInfo is null, the safe call gives null, and toString turns it into the text
            // "null", which SearchView then receives.
            SearchView(authViewModel, isSearchOpen, userInfo?.user_id.toString())
        }
    }
    // Emitted after the Box and outside it. It switches content whenever the authState string
    // changes.
    AnimatedContent(
        targetState = authState,
        transitionSpec = {
            if (initialState == "login" && targetState == "register") {
                // Login to register slides the new content in from the right (offset equal to its
                // full width) while the old content leaves to the left.
                slideInHorizontally(initialOffsetX = { it }) + fadeIn() togetherWith
                        slideOutHorizontally(targetOffsetX = { -it }) + fadeOut()
            } else {
                // Every other change uses the opposite direction. For example, register to none
                // brings the new content in from the left.
                slideInHorizontally(initialOffsetX = { -it }) + fadeIn() togetherWith
                        slideOutHorizontally(targetOffsetX = { it }) + fadeOut()
            }
        }
    ) { state ->
        ContentViewAnimatedContent(authViewModel)(this, state)
    }
}

@Composable
fun TimestampView(msg: Message, selectedMessageId: Long?) {
    // Show timestamp only for selected message
    val showTimestamp = selectedMessageId != null && selectedMessageId == msg.id
    // Changing visibility runs the fade and expand or shrink animation instead of removing the
    // text at once.
    AnimatedVisibility(
        visible = showTimestamp,
        enter = fadeIn() + expandVertically(),
        exit = fadeOut() + shrinkVertically()
    ) {
        // Date Format
        val date = Date(msg.timestamp)
        // M and d are not zero-padded, while HH is a zero-padded 24-hour hour. For example, 5
        // March at 14:07 gives "3月5日, 14:07".
        val format = SimpleDateFormat("M月d日, HH:mm", Locale.getDefault())
        val dateString = format.format(date)

        Text(
            text = dateString,
            color = Color.Gray,
            fontSize = 12.sp
        )
    }
}
