/*
 * Fully controlled by the caller. The draft, the picked speaker, the scroll position and the
 * candidate list come in as parameters, and every edit goes back out through a callback. Header,
 * text field and one radio row per candidate share one vertically scrolling column, so long pastes
 * and many speakers still fit.
 */
package com.obdezo.ui.chat

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obdezo.controller.AIProfileViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * The chat import editor: the pasted conversation, the speakers found in it to pick whose lines
 * the AI learns, cancel, and save with the draft and the picked speaker.
 */
@Composable
fun PersonaChatEditorDialogContent(
    aiProfileViewModel: AIProfileViewModel,
    focusRequester: FocusRequester,
    speakerCandidates: List<String>,
    onCancel: () -> Unit,
    onSave: (String, String) -> Unit,
    scope: CoroutineScope,
    scrollState: ScrollState,
    pickedSpeaker: String?,
    onPickedSpeakerChange: (String?) -> Unit,
    draft: String,
    onDraftChange: (String) -> Unit,
    showFullEditor: Boolean,
    onShowFullEditorChange: (Boolean) -> Unit
) {
    // A pick counts only while it is still among the candidates. Example: pickedSpeaker is A but
    // editing left only B and C, so picked is null. Then no radio is selected and save is
    // disabled, while the caller's stored value stays A.
    val picked = pickedSpeaker?.takeIf { it in speakerCandidates }
    Surface(modifier = Modifier.fillMaxSize(), color = Color.White) {
        Column(modifier = Modifier.fillMaxSize().verticalScroll(scrollState)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onCancel) { Text("取消") }
                Text("编辑对话", fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                // Save gets the current draft and the checked speaker. While picked is null, the
                // button is disabled and its lambda also does nothing.
                TextButton(onClick = { picked?.let { onSave(draft, it) } }, enabled = picked != null) { Text("保存") }
            }
            TextField(
                value = draft,
                onValueChange = onDraftChange,
                placeholder = { Text("粘贴对话，每行一句，如 说不出优点的TA: 是吗") },
                modifier = Modifier.fillMaxWidth().heightIn(min = 200.dp).focusRequester(focusRequester)
            )
            Text("让AI学习谁的说话方式", color = Color(0xFF666666), modifier = Modifier.padding(16.dp))
            speakerCandidates.forEach { speaker ->
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { onPickedSpeakerChange(speaker) },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // With onClick null the radio takes no clicks of its own, so the whole row is
                    // the single touch target for a pick.
                    RadioButton(selected = speaker == picked, onClick = null)
                    Text(speaker)
                }
            }
        }
    }
}
