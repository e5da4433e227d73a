/*
 * Builds the AI persona settings panel: a picked avatar image, an editable AI name, a settings
 * section chosen by the view model's mode, and dialogs for adding and deleting tags. Dialog
 * visibility and text drafts are local remembered state. The name, mode and tag changes go through
 * AIProfileViewModel. The current user's id from AuthViewModel keys the avatar file name and every
 * save or load call, so `userInfo` must be populated before those calls mean anything. A drag on
 * the outer box toggles whether the content column may scroll, and the side menu is closed through
 * the caller-owned `isSideMenuVisible` flag.
 */
package com.obdezo.ui.chat

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.obdezo.R
import com.obdezo.common.ImageManager
import com.obdezo.controller.AIProfileViewModel
import com.obdezo.controller.AuthViewModel
import kotlinx.coroutines.flow.update

@Composable
fun AIProfileView(
    isSideMenuVisible: MutableState<Boolean>,
    aiProfileViewModel: AIProfileViewModel,
    authViewModel: AuthViewModel,
    navController: NavController
) {
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    var hasScrolledUp by remember { mutableStateOf(false) }
    // Starts true, so the content column cannot scroll until the user drags upward; see the drag
    // handler on the outer Box.
    var lockScroll by remember { mutableStateOf(true) }
    var isEditingName by remember { mutableStateOf(false) }
    // Draft text for the name dialog only; the edit button overwrites it with the view model's
    // current name before the dialog opens.
    var aiPersonaName by remember { mutableStateOf("泛应") }
    var newTag by remember { mutableStateOf("") }
    var showingDeleteAlert by remember { mutableStateOf(false) }
    var showAddTagDialog by remember { mutableStateOf(false) }
    var selectedTag: String? by remember { mutableStateOf(null) }
    var avatarUri by remember { mutableStateOf<Uri?>(null) }
    var showSetStart by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // The first frame uses whatever is saved under the user's avatar file name, which may be null
    // and then draws no image. If `userInfo` is still null, the interpolated name becomes
    // "ai_avatar_null.png".
    var avatarBitmap by remember {
        mutableStateOf(
            ImageManager.loadImage(
                context,
                "ai_avatar_${authViewModel.userInfo.value?.user_id}.png"
            )
        )
    }
    // Collecting `userInfo` here makes the screen recompose when the user changes, which supplies
    // the key for the effect below.
    val uuid = authViewModel.userInfo.collectAsState().value?.user_id
    // Reruns whenever the user id changes. It reloads the avatar, falling back to the bundled
    // drawable when no file exists, and asks the view model to load the persona data for that
    // user.
    LaunchedEffect(uuid) {
        avatarBitmap =
            ImageManager.loadImage(context, "ai_avatar_${authViewModel.userInfo.value?.user_id}.png")
                ?: BitmapFactory.decodeResource(context.resources, R.drawable.ai_avatar)
        aiProfileViewModel.loadData(
            "${authViewModel.userInfo.value?.user_id}",
            authViewModel.userInfo.value?.anonymous,
            context
        )
    }

    // The picker returns a null uri when the user backs out, which leaves the avatar untouched. A
    // stream that cannot be opened or decoded also yields a null bitmap, so nothing is shown or
    // saved. A decoded image is saved under the same file name that the load at startup reads, so
    // it survives restarts.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            avatarUri = uri
            val stream = context.contentResolver.openInputStream(uri)
            // `use` closes the content stream even if decoding throws.
            val bitmap = stream?.use { BitmapFactory.decodeStream(it) }
            if (bitmap != null) {
                avatarBitmap = bitmap
                // 保存头像
                ImageManager.saveImageToInternalStorage(
                    context,
                    bitmap,
                    "ai_avatar_${authViewModel.userInfo.value?.user_id}.png"
                )
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .pointerInput(Unit) {
                // Each drag event's vertical delta is checked on its own. For example, delta.y =
                // -12 (moving up) unlocks scrolling and delta.y = 15 (moving down) locks it again.
                // Deltas between -10 and 10, such as 4, leave both flags as they were.
                detectDragGestures { _, delta ->
                    if (delta.y < -10) {
                        hasScrolledUp = true
                        lockScroll = false
                    } else if (delta.y > 10) {
                        hasScrolledUp = false
                        lockScroll = true
                    }
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 标题栏
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 32.dp, bottom = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Fixed-width filler on the left, opposite the close button, so SpaceBetween
                // places the title between the two.
                Spacer(modifier = Modifier.width(44.dp))
                Text("AI性格设置", color = Color(0xFF666666), fontWeight = FontWeight.Bold)
                // Closing only flips the caller's flag; hiding the panel is up to the code that
                // owns that state.
                IconButton(onClick = { isSideMenuVisible.value = false }) {
                    Icon(AppIcons.Close, contentDescription = "关闭")
                }
            }

            // 内容区域
            Column(
                modifier = Modifier
                    .verticalScroll(scrollState, enabled = !lockScroll)
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // 头像区域
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height((150 + 20).dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The circle is 150 dp inside a box 20 dp taller. Tapping it opens the system
                    // picker filtered to images, and the result is handled by `launcher` above.
                    avatarBitmap?.let { bitmap ->
                        Image(
                            bitmap = bitmap.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier
                                .size((150).dp)
                                .clip(CircleShape)
                                .clickable { launcher.launch("image/*") }
                        )
                    }
                }

                Spacer(modifier = Modifier.height(10.dp))

                // 名字区域
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Collecting `aiName` here redraws the label as soon as the flow changes,
                    // including the local update made by the name dialog.
                    Text(
                        aiProfileViewModel.aiName.collectAsState().value,
                        color = Color(0xFF666666),
                        style = MaterialTheme.typography.titleMedium
                    )
                    // Copies the current name into the draft so the dialog opens prefilled rather
                    // than with the default draft value.
                    IconButton(onClick = {
                        isEditingName = true
                        aiPersonaName = aiProfileViewModel.aiName.value
                    }) {
                        Icon(AppIcons.Edit, contentDescription = null, tint = Color.Gray)
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))

                // 设置内容
                when (aiProfileViewModel.selectedMode.collectAsState().value) {
                    AIProfileViewModel.PersonaSetupMode.tags -> {
                        AiPersonaTagView(
                            aiProfileViewModel = aiProfileViewModel,
                            onDeleteTag = { tag ->
                                selectedTag = tag
                                showingDeleteAlert = true
                            },
                            onAddTag = {
                                showAddTagDialog = true
                            }
                        )
                    }

                    AIProfileViewModel.PersonaSetupMode.background -> {
                        AiPersonaBackgroundDescView(
                            aiProfileViewModel = aiProfileViewModel,
                            authViewModel = authViewModel,
                            initialText = ""
                        )
                    }

                    AIProfileViewModel.PersonaSetupMode.chatImport -> {
                        AiPersonaChatImportView(
                            aiProfileViewModel = aiProfileViewModel,
                            authViewModel = authViewModel,
                            initialText = ""
                        )
                    }
                }

                // Extra space at the bottom of the scrollable content, after whichever editor is
                // shown.
                Spacer(modifier = Modifier.height(80.dp))
            }
            // Sits outside the weighted scroll column, so it stays at the bottom of the panel
            // while the content above scrolls. Tapping it opens the start view defined at the end
            // of the Box.
            AiPersonaModeSwitchButton {
                showSetStart = true
            }
        }

        // 编辑名字对话框
        if (isEditingName) {
            AlertDialog(
                onDismissRequest = { isEditingName = false },
                title = { Text("编辑名字") },
                text = {
                    OutlinedTextField(
                        value = aiPersonaName,
                        onValueChange = { aiPersonaName = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("请输入名字") },
                        singleLine = true
                    )
                },
                confirmButton = {
                    TextButton(onClick = {
                        if (aiPersonaName.isNotBlank()) {
                            aiProfileViewModel.saveName(
                                "${authViewModel.userInfo.value?.user_id}",
                                aiPersonaName
                            )
                            // Sets the flow directly after the save call, so the label shows the
                            // new name without waiting for the view model.
                            aiProfileViewModel.aiName.update { aiPersonaName }
                            isEditingName = false
                        }
                    }) { Text("确定") }
                },
                dismissButton = {
                    TextButton(onClick = { isEditingName = false }) { Text("取消") }
                }
            )
        }

        // 新增标签对话框
        if (showAddTagDialog) {
            AddTagDialog(
                newTag = newTag,
                onTagChange = { newTag = it },
                onCancel = {
                    newTag = ""
                    showAddTagDialog = false
                },
                onConfirm = {
                    if (newTag.isNotBlank() && authViewModel.userInfo.value?.user_id != null) {
                        aiProfileViewModel.addTag(
                            "${authViewModel.userInfo.value?.user_id}",
                            newTag
                        )
                        // Clearing the draft on both confirm and cancel means the dialog always
                        // reopens empty.
                        newTag = ""
                        showAddTagDialog = false
                    }
                }
            )
        }

        // 删除标签确认
        if (showingDeleteAlert) {
            AlertDialog(
                onDismissRequest = { showingDeleteAlert = false },
                title = { Text("删除标签") },
                text = { Text("确认要删除此标签吗") },
                confirmButton = {
                    TextButton(onClick = {
                        selectedTag?.let {
                            aiProfileViewModel.removeTag(
                                "${authViewModel.userInfo.value?.user_id}",
                                it
                            )
                        }
                        showingDeleteAlert = false
                    }) { Text("确定") }
                },
                dismissButton = {
                    TextButton(onClick = { showingDeleteAlert = false }) { Text("取消") }
                }
            )
        }

        // 人物设置开始
        if (showSetStart) {
            // Drawn last in the Box, so it is placed over the column. Its callback clears the flag
            // that the mode switch button set.
            AiPersonaSetStartView(aiProfileViewModel, navController) {
                showSetStart = false
            }
        }
    }
}

/**
 * Shows a light grey square of `avatarSize` dp with placeholder text, centred in a box 20 dp
 * taller, with a caption below it.
 */
@Composable
fun AiAvatarView(aiProfileViewModel: AIProfileViewModel, avatarSize: Int) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height((avatarSize + 20).dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                modifier = Modifier
                    .size(avatarSize.dp)
                    .background(Color(0xFFEFEFEF)),
                contentAlignment = Alignment.Center
            ) {
                // 占位 Avatar
                Text("Avatar", color = Color.DarkGray)
            }
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "点击更换头像",
                modifier = Modifier.clickable { }
            )
        }
    }
}
