/*
 * Shows the stored persona chat from AIProfileViewModel as a read-only card and opens an editor
 * dialog to change it. AiPersonaChatImportView collects the chat text and the importing and
 * imported flags, and a local showSheet flag decides whether PersonaChatEditorDialog is composed.
 * Saving writes the new text into aiPersonaChat, then calls savePersona with the current user's
 * id. The sheet closes once the view model's saveResult reads true, after which resetSaveResult
 * clears it. The dialog holds the draft, the picked speaker and the full-editor flag, and passes
 * each to PersonaChatEditorDialogContent with a setter.
 */
package com.obdezo.ui.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.obdezo.controller.AIProfileViewModel
import com.obdezo.controller.AuthViewModel
import com.obdezo.ui.common.FaceLoadingView

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AiPersonaChatImportView(
    aiProfileViewModel: AIProfileViewModel,
    authViewModel: AuthViewModel,
    initialText: String
) {
    // Plain remember, so the open flag lasts only while this composable stays in the composition.
    // Both the edit button and a long press on the card set it to true.
    val showSheet = remember { mutableStateOf(false) }
    
    val aiPersonaChat by aiProfileViewModel.aiPersonaChat.collectAsState()
    val isPersonaChatImporting by aiProfileViewModel.isPersonaChatImporting.collectAsState()
    val isPersonaChatImported by aiProfileViewModel.isPersonaChatImported.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("对话导入", color = Color(0xFF666666), fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(8.dp))
            FaceLoadingView(isPersonaChatImporting, isPersonaChatImported)
            Spacer(Modifier.weight(1f))
            
            // Sparkly Edit Button
            Box(
                Modifier
                    .size(24.dp)
                    .background(Brush.linearGradient(listOf(Color(0xFF5CA9EF), Color(0xFFFF6FAE))), shape = MaterialTheme.shapes.small)
                    .clickable { showSheet.value = true },
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.Edit, "Edit", Modifier.size(14.dp), Color.White)
            }
        }
        
        Spacer(Modifier.height(10.dp))
        
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.linearGradient(listOf(Color(0xFFF7F9FF), Color(0xFFF0F5FF))),
                    shape = RoundedCornerShape(14.dp)
                )
                .border(0.8.dp, Brush.linearGradient(listOf(Color(0xFF99CCFF), Color(0xFFE5B3FF))), RoundedCornerShape(14.dp))
                .padding(14.dp)
                .combinedClickable(
                    onClick = { },
                    onLongClick = { showSheet.value = true }
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // isBlank treats empty and whitespace-only text alike, so either shows the fixed
            // placeholder instead of the stored chat.
            val display = if (aiPersonaChat.isBlank()) {
                "还没有导入任何对话，要试试吗？ 点击右上角按钮或长按本区域，进入编辑\n\n对话示例：\n优秀的本人: 今天好冷呀～\n说不出优点的TA: 是吗"
            } else {
                aiPersonaChat
            }
            
            Text(display, color = Color(0xFF666666), fontSize = 15.sp, lineHeight = 21.sp)
        }
    }

    // Handle state to close sheet after save
    val saveResult = aiProfileViewModel.saveResult
    // Keyed on saveResult, so the effect restarts whenever the value read in this composition
    // changes. On true it closes the dialog and resets the flag, which lets a later save flip it
    // to true again and retrigger the effect.
    LaunchedEffect(saveResult) {
        if (saveResult) {
            showSheet.value = false
            aiProfileViewModel.resetSaveResult()
        }
    }

    if (showSheet.value) {
        // onSave sets aiPersonaChat at once, but savePersona runs only when userInfo holds a
        // user_id. With no user_id, only the local text changes.
        PersonaChatEditorDialog(
            initialText = aiPersonaChat,
            aiProfileViewModel = aiProfileViewModel,
            onCancel = { showSheet.value = false },
            onSave = { newText, content ->
                aiProfileViewModel.aiPersonaChat.value = newText
                authViewModel.userInfo.value?.user_id?.let { userId ->
                    aiProfileViewModel.savePersona(userId.toString(), 3, content)
                }
            }
        )
    }
}

@Composable
fun PersonaChatEditorDialog(
    initialText: String,
    aiProfileViewModel: AIProfileViewModel,
    onCancel: () -> Unit,
    onSave: (String, String) -> Unit
) {
    // Seeded from initialText only on first composition. Later changes to initialText while the
    // dialog is open do not reset the draft.
    var draft by remember { mutableStateOf(initialText) }
    var pickedSpeaker by remember { mutableStateOf<String?>(null) }
    var showFullEditor by remember { mutableStateOf(false) }
    
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()
    val focusRequester = remember { FocusRequester() }

    // Recomputed only when draft changes. Each non-blank line gives the trimmed text before its
    // first colon, and empty results are dropped. For "A: hi\nB:yo\nA: ok\nhello" the lines give
    // A, B and A, while "hello" has no colon and is dropped, so the result after distinct and
    // sorted is [A, B].
    val speakerCandidates = remember(draft) {
        draft
            .lines()
            .mapNotNull { line ->
                val t = line.trim()
                if (t.isEmpty()) return@mapNotNull null
                // Only the ASCII colon is matched, so a line split by any other colon character
                // counts as having no speaker.
                val idx = t.indexOf(":")
                val left = if (idx >= 0) t.substring(0, idx) else ""
                val cleaned = left.trim()
                cleaned.ifEmpty { null }
            }
            .distinct()
            .sorted()
    }

    // usePlatformDefaultWidth = false lets the content set its own width instead of the platform
    // dialog width. A dismiss request calls onCancel, the same path as the cancel action.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // All editor state is held in this function and passed down with setters, so it lasts as
        // long as the dialog stays composed and starts fresh each time showSheet reopens it.
        PersonaChatEditorDialogContent(
            aiProfileViewModel = aiProfileViewModel,
            focusRequester = focusRequester,
            speakerCandidates = speakerCandidates,
            onCancel = onCancel,
            onSave = onSave,
            scope = scope,
            scrollState = scrollState,
            pickedSpeaker = pickedSpeaker,
            onPickedSpeakerChange = { pickedSpeaker = it },
            draft = draft,
            onDraftChange = { draft = it },
            showFullEditor = showFullEditor,
            onShowFullEditorChange = { showFullEditor = it }
        )

        // Runs once when first composed. requestFocus needs focusRequester attached to a focusable
        // node inside the dialog content, so it runs in that content.
        LaunchedEffect(Unit) {
            focusRequester.requestFocus()
        }
    }
}
