/*
 * Shows a full-screen search over chat messages, with a top bar holding a text field and a body
 * that lists the matches. Typed text goes to SearchViewModel through setKeyword, and the screen
 * reads the view model's keyword and results flows as Compose state, so it recomposes as they
 * change. The body shows an idle search icon when the keyword is empty, a "没有找到" notice when there
 * are no results, and otherwise a list of rows with avatar, text and time. Tapping a row records
 * that message and opens SearchJumpView above the screen. Both the close icon and the 取消 text
 * dismiss the screen by writing false to the caller's show state.
 */
package com.obdezo.ui.chat

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.icu.text.SimpleDateFormat
import android.util.Log

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp

import com.obdezo.R
import com.obdezo.common.ImageManager
import com.obdezo.controller.AuthViewModel
import com.obdezo.controller.SearchViewModel
import com.obdezo.model.Message
import com.obdezo.ui.theme.textPurpleBlue

import kotlinx.coroutines.delay

/**
 * The screen only closes through show, which the caller owns and must watch to remove this
 * composable. selectedMessage and showJump live only in this composition.
 */
@Composable
fun SearchView(authViewModel: AuthViewModel, show: MutableState<Boolean>, userId: String) {
    val context = LocalContext.current
    val app = context.applicationContext as Application
    // remember has no keys, so the view model is built once per time this screen enters
    // composition and survives keystrokes. authViewModel.userInfo must already hold a user_id at
    // that moment, or the !! throws.
    val vm = remember { SearchViewModel(authViewModel.userInfo.value?.user_id!!, 20, app) }
    val scope = rememberCoroutineScope()
    var keyword by remember { mutableStateOf("") }
    var aiAvatar by remember { mutableStateOf<Bitmap?>(null) }
    var userAvatar by remember { mutableStateOf<Bitmap?>(null) }
    var selectedMessage by remember { mutableStateOf<Message?>(null) }
    var showJump by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current

    // Keyed on Unit, so it runs once per entry into composition and is not rerun on recomposition.
    LaunchedEffect(Unit) {
        // The short wait lets the text field's focusRequester modifier attach before requestFocus
        // is called. A FocusRequester with no attached node throws when asked for focus.
        delay(100)
        focusRequester.requestFocus()
        // If userInfo has no user_id, the template still builds a name, with "null" in place of
        // the id.
        val uuid = authViewModel.userInfo.value?.user_id
        // Uses the stored avatar file when ImageManager returns one, and otherwise the bundled
        // drawable, so the field becomes non-null once the effect has run.
        aiAvatar = (ImageManager.loadImage(context, "ai_avatar_$uuid.png")
            ?: BitmapFactory.decodeResource(context.resources, R.drawable.ai_avatar))
        Log.d("Avatar", "aiAvatar = ${aiAvatar}")
        // The fallback drawable is the same resource used for aiAvatar above.
        userAvatar = (ImageManager.loadImage(context, "user_avatar_$uuid.png")
            ?: BitmapFactory.decodeResource(context.resources, R.drawable.ai_avatar))
    }
    Scaffold(
        topBar = {
            Row(
                modifier = Modifier.fillMaxWidth()
                    .statusBarsPadding().background(Color.White),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                IconButton(onClick = { show.value = false }) {
                    Icon(Icons.Default.Close, contentDescription = "Back")
                }
                Row(
                    modifier = Modifier.weight(1f).background(Color(0xFFf0f0f0))
                        .padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Default.Search,
                        contentDescription = null,
                        tint = Color.Gray
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    // The field shows the view model's keyword, not local state. An edit only
                    // appears once setKeyword has updated that flow.
                    val q = vm.keyword.collectAsState().value
                    BasicTextField(
                        value = q, onValueChange = { vm.setKeyword(it) },
                        modifier = Modifier.weight(1f)
                            .focusRequester(focusRequester)
                    )
                }
                Spacer(modifier = Modifier.width(10.dp))
                Text(
                    text = "取消",
                    modifier = Modifier.clickable { show.value = false },
                    color = textPurpleBlue
                )
                Spacer(modifier = Modifier.width(12.dp))
            }
        },
        containerColor = Color.White
    ) { padding ->
        val interactionSource = remember { MutableInteractionSource() }
        // Tapping any empty part of the body drops focus, so the keyboard can be dismissed without
        // picking a result.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(top = 12.dp)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null // 禁用水波纹和点击反馈
                ) {
                    focusManager.clearFocus()  // 点击时隐藏键盘并清除焦点
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The keyword is read again here so this branch also follows the view model's copy of
            // the text.
            val results = vm.results.collectAsState()
            val q = vm.keyword.collectAsState().value
            // Order matters: an empty keyword always shows the idle icon, even if results still
            // hold entries from an earlier search.
            if (q.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Icon(
                        Icons.Default.Search,
                        contentDescription = null,
                        modifier = Modifier.size(48.dp),
                        tint = Color.LightGray
                    )
                }
            } else if (results.value.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("没有找到", color = Color.Gray)
                }
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    // results is the collected State, so the list follows each new search.
                    itemsIndexed(results.value) { _, m ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The tapped message is stored before showJump turns on, so
                                    // the dialog check below sees both together.
                                    selectedMessage = m
                                    showJump = true
                                }
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            // 头像
                            val avatarBitmap = if (m.received) aiAvatar else userAvatar
                            // Received messages get the AI avatar and sent ones the user avatar.
                            // Before the effect has loaded them, the bitmap is null and AvatarView
                            // shows only its grey circle.
                            AvatarView(avatarBitmap?.asImageBitmap())
                            Spacer(modifier = Modifier.width(8.dp))
                            Column(Modifier.weight(1f)) {
                                // 高亮关键字
                                val highlight = highlightText(m.text ?: "", vm.keyword.collectAsState().value)
                                Text(text = highlight, color = Color.Black, maxLines = 2)
                                // timestamp is treated as epoch milliseconds by toDateString.
                                Text(
                                    text = m.timestamp.toDateString(),
                                    color = Color.Gray,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                    }
                }
            }
        }
    }
    // The dismiss callback only clears showJump, and selectedMessage keeps its last value until
    // another row is tapped.
    if (showJump && selectedMessage != null) {
        SearchJumpView(selectedMessage!!, vm, authViewModel) { showJump = false }
    }

}
/**
 * Marks matches by upper-casing them, and only exact-case occurrences match. For example, "hello
 * world" with keyword "wor" gives "hello WORld", but keyword "Wor" leaves it unchanged. Text
 * without letter case, such as Chinese, comes back the same. The result is a plain String, so no
 * styling is applied.
 */
@Composable
fun highlightText(fullText: String, keyword: String): String {
    if (keyword.isEmpty()) return fullText
    val up = keyword.uppercase()
    return fullText.replace(keyword, up, ignoreCase = false)
}
@Composable
fun AvatarView(bitmap: ImageBitmap?) {
    // The grey circle stays visible as a placeholder when bitmap is null.
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(Color.LightGray),
        contentAlignment = Alignment.TopStart
    ) {
        bitmap?.let {
            // ContentScale.Fit keeps the whole image inside the 40dp circle. A non-square bitmap
            // leaves grey bands on two sides.
            Image(
                bitmap = it,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().clip(CircleShape),
                contentScale = ContentScale.Fit
            )
        }
    }
}

/**
 * Formats epoch milliseconds in the device's default locale and time zone. For example, 0 gives
 * "1970-01-01 00:00:00" on a device set to UTC. A new formatter is created on every call, so calls
 * share no state.
 */
fun Long.toDateString(): String {
    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
    return sdf.format(java.util.Date(this))
}
