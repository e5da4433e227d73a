/*
 * A dark rounded row of text buttons: copy always, then delete and edit in that order. Delete and
 * edit are added only when their callbacks are non-null, so passing null both hides the button and
 * drops the action.
 */
package com.obdezo.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The long-press menu over a message bubble; delete and edit show only when given. */
@Composable
fun TextMenu(onCopy: () -> Unit, onDelete: (() -> Unit)? = null, onEdit: (() -> Unit)? = null) {
    Row(modifier = Modifier.background(Color(0xFF333333), RoundedCornerShape(8.dp))) {
        TextButton(onClick = onCopy) { Text("复制", color = Color.White) }
        onDelete?.let { TextButton(onClick = it) { Text("删除", color = Color.White) } }
        onEdit?.let { TextButton(onClick = it) { Text("编辑", color = Color.White) } }
    }
}
