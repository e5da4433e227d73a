/*
 * Shows the conversation around a search hit and scrolls it into view. When the target id changes,
 * the view model's messages are cleared and the target's neighbours are requested. The collected
 * list then feeds a LazyColumn, and a second effect scrolls to the target once the list has laid
 * out. A tap on a bubble toggles its timestamp. A long press stores the message and its window
 * rectangle, which places a copy popup just above that bubble. Avatars load per user id and fall
 * back to a bundled drawable.
 */
package com.obdezo.ui.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obdezo.R
import com.obdezo.common.ImageManager
import com.obdezo.controller.AuthViewModel
import com.obdezo.controller.SearchViewModel
import com.obdezo.model.Message
import com.obdezo.ui.common.TextBubble
import com.obdezo.ui.common.TextMenu
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlin.math.roundToInt

@Composable
fun SearchJumpView(
    targetMessage: Message,
    searchViewModel: SearchViewModel,
    authViewModel: AuthViewModel = viewModel(),
    onClose: () -> Unit
) {
    var focused = remember {
        mutableStateOf<Message?>(null)
    }
    var showTextMenu by remember { mutableStateOf(false) }
    var menuOffset = remember { mutableStateOf(Offset.Zero) }
    // Id of the single message whose timestamp is shown, or null to show none; only one timestamp
    // can be open at a time.
    var selectedTimestampMessageId by remember { mutableStateOf<Long?>(null) }
    val context = LocalContext.current
    var hasScrolled by remember { mutableStateOf(false) }
    var aiAvatar by remember { mutableStateOf<Bitmap?>(null) }
    var userAvatar by remember { mutableStateOf<Bitmap?>(null) }
    // Read once per composition from the auth view model's current value; it may be null, and it
    // keys the avatar effect below.
    val userId = authViewModel.userInfo.value?.user_id

    var selectedMessage by remember { mutableStateOf<Message?>(null) }
    // Window-space bounds of the long-pressed bubble, written by onLongClick and read by the popup
    // position provider.
    var bubbleGlobalRect by remember { mutableStateOf(Rect.Zero) }

    // Re-runs whenever userId changes. Each avatar takes the stored per-user image when loadImage
    // returns one and otherwise decodes the bundled drawable, so neither stays null once this
    // finishes.
    LaunchedEffect(userId) {
        aiAvatar =
            ImageManager.loadImage(context, "ai_avatar_$userId.png")
                ?: BitmapFactory.decodeResource(context.resources, R.drawable.ai_avatar)
        Log.d("Avatar", "aiAvatar = $aiAvatar")

        userAvatar =
            ImageManager.loadImage(context, "user_avatar_$userId.png")
                ?: BitmapFactory.decodeResource(context.resources, R.drawable.ai_avatar)
    }

    // Each new list emitted by the view model recomposes the LazyColumn and restarts the scroll
    // effect keyed on messages.
    val messages by searchViewModel.messages.collectAsState()
    val listState = rememberLazyListState()
    val focusManager = LocalFocusManager.current

    // Keyed on the target id, so a new search hit resets the scroll flag and drops the previous
    // list before the new neighbours are requested.
    LaunchedEffect(targetMessage.id) {
        hasScrolled = false
        searchViewModel.clearMessages()
        searchViewModel.loadNearbyMessages(targetMessage)
    }

    // Rebuilt whenever bubbleGlobalRect changes, so the provider always closes over the latest
    // rectangle. It ignores anchorBounds and puts the popup's left edge at the bubble's left and
    // its bottom edge at the bubble's top. For example, a bubble at left 40, top 600 with a 120 px
    // tall menu gives IntOffset(40, 480).
    val menuPositionProvider = remember(bubbleGlobalRect) {
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize
            ): IntOffset {
                val x = bubbleGlobalRect.left.roundToInt()
                val y = (bubbleGlobalRect.top - popupContentSize.height).roundToInt()
                return IntOffset(x, y)
            }
        }
    }

    // indexOfFirst gives -1 while the target is absent (for example, in an empty list), so nothing
    // scrolls until a list containing it arrives. A target at position 7 leads to scrollToItem(7).
    // If another list arrives while this is still waiting, the effect is cancelled and restarts
    // with the new list.
    LaunchedEffect(messages) {
        val index = messages.indexOfFirst { it.id == targetMessage.id }
        if (index >= 0) {
            // 等待列表实际布局完成
            snapshotFlow { listState.layoutInfo.visibleItemsInfo.isNotEmpty() }
                .filter { it }
                .first()

            // 此时 listState 已测量完毕，可以安全地滚动
            listState.scrollToItem(index)
        }
    }

    Scaffold(
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .background(Color.White),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // The back arrow only calls onClose and leaves the view model's messages
                // untouched.
                IconButton(onClick = { onClose() }) {
                    Icon(
                        imageVector = Icons.Default.ArrowBack,
                        contentDescription = "返回",
                    )
                }
                Text("搜索结果", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Spacer(modifier = Modifier.width(44.dp)) // 保持对称布局
            }
        },
        containerColor = Color.White
    ) { paddingValues ->

        Column(
            modifier = Modifier.fillMaxSize().padding(paddingValues).clickable(
                indication = null,
                interactionSource = remember { MutableInteractionSource() },
                // 处理点击事件
                onClick = {
                    focusManager.clearFocus()
                }
            )
        ) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.White),
                state = listState,
            ) {
                // Items are placed by position with no key, and the index is not used; the side of
                // each row comes from msg.received.
                itemsIndexed(messages) { _, msg ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 4.dp),
                        horizontalArrangement = if (msg.received) Arrangement.Start else Arrangement.End,
                        verticalAlignment = Alignment.Top  // 设置头像与气泡顶部对齐
                    ) {
                        // 左侧头像 (仅 AI 消息)
                        if (msg.received) {
                            // aiAvatar is null until the avatar effect completes, so AvatarView
                            // may first receive null.
                            AvatarView(bitmap = aiAvatar?.asImageBitmap())
                            Spacer(modifier = Modifier.width(8.dp))
                        }

                        // 中间内容列 (文本 + 时间)
                        Column(
                            modifier = Modifier.weight(1f),
                            horizontalAlignment = if (msg.received) Alignment.Start else Alignment.End
                        ) {
                            TextBubble(
                                msg,
                                onClick = remember(msg) {
                                    {
                                        // A tap while the menu is open only closes the menu and
                                        // leaves the timestamp unchanged. Otherwise it toggles:
                                        // tapping A shows A's time, tapping A again hides it, and
                                        // tapping B moves it to B.
                                        if (showTextMenu) {
                                            showTextMenu = false
                                        } else {
                                            selectedTimestampMessageId =
                                                if (selectedTimestampMessageId == msg.id) null else msg.id
                                        }
                                    }
                                },
                                onLongClick = remember {
                                    { message, globalRect ->
                                        selectedMessage = message
                                        // Writing the rectangle here invalidates the remembered
                                        // position provider, so the popup that opens on the next
                                        // line is anchored to this bubble.
                                        bubbleGlobalRect = globalRect
                                        showTextMenu = true
                                    }
                                },
                            )
                            TimestampView(msg, selectedTimestampMessageId)
                        }

                        // 右侧头像 (仅用户消息)
                        if (!msg.received) {
                            Spacer(modifier = Modifier.width(8.dp))
                            // Sent messages put the spacer before the avatar, which mirrors the
                            // received layout on the right.
                            AvatarView(bitmap = userAvatar?.asImageBitmap())
                        }
                    }
                }
            }
        }

        // Both conditions are required. selectedMessage is not cleared when the popup is
        // dismissed, so it keeps the last long-pressed message until another long press replaces
        // it.
        if (showTextMenu && selectedMessage != null) {
            Popup(
                popupPositionProvider = menuPositionProvider,
                onDismissRequest = { showTextMenu = false }
            ) {
                // Remembered only on context, yet selectedMessage is read through its state when
                // the lambda runs, so it copies the message that is current at click time.
                val onCopyClick = remember(context) {
                    {
                        val clipboard =
                            context.getSystemService(ClipboardManager::class.java)
                        val clip = ClipData.newPlainText("label", selectedMessage?.text)
                        // If getSystemService returns null, the safe call skips the copy, but the
                        // menu is still closed on the next line.
                        clipboard?.setPrimaryClip(clip)
                        showTextMenu = false
                    }
                }
                // Only the copy action is wired. The popup's onDismissRequest is the other way the
                // menu closes.
                TextMenu(
                    onCopy = onCopyClick
                )
            }
        }
    }
}
