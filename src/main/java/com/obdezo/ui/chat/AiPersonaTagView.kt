/*
 * Holds two stateless parts of the tag-based persona editor. The list reads tags from the view
 * model and passes deletions and add requests upward. The dialog's text and buttons are driven by
 * the caller. Neither part changes the tag list itself; the caller applies every change to the
 * view model.
 */
package com.obdezo.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obdezo.controller.AIProfileViewModel

/** The persona tags, each with a delete action, and an action that adds one. */
@Composable
fun AiPersonaTagView(
    aiProfileViewModel: AIProfileViewModel,
    onDeleteTag: (String) -> Unit,
    onAddTag: () -> Unit
) {
    // collectAsState recomposes the list whenever the view model emits new tags. An empty list
    // leaves only the heading and the add button.
    val tags by aiProfileViewModel.tags.collectAsState()
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp)) {
        Text("人设标签", color = Color(0xFF666666), fontWeight = FontWeight.SemiBold)
        tags.forEach { tag ->
            Row(
                modifier = Modifier.padding(top = 6.dp).background(Color(0xFFF0F5FF), RoundedCornerShape(14.dp)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(tag, color = Color(0xFF666666), modifier = Modifier.padding(start = 12.dp))
                // The callback gets the tag text, not its position, so two equal tags cannot be
                // told apart by whoever removes them. The per-tag description keeps each delete
                // button distinct.
                IconButton(onClick = { onDeleteTag(tag) }) {
                    Icon(AppIcons.Close, contentDescription = "删除$tag")
                }
            }
        }
        TextButton(onClick = onAddTag) { Text("添加标签") }
    }
}

/**
 * The typed text lives with the caller: newTag is shown and each keystroke goes to onTagChange.
 * Back or an outside tap calls onCancel, the same as the cancel button. Confirm passes no value,
 * so the caller reads its own newTag.
 */
@Composable
fun AddTagDialog(
    newTag: String,
    onTagChange: (String) -> Unit,
    onCancel: () -> Unit,
    onConfirm: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("添加标签") },
        text = {
            OutlinedTextField(
                value = newTag,
                onValueChange = onTagChange,
                placeholder = { Text("请输入标签") },
                singleLine = true
            )
        },
        confirmButton = { TextButton(onClick = onConfirm) { Text("确定") } },
        dismissButton = { TextButton(onClick = onCancel) { Text("取消") } }
    )
}
