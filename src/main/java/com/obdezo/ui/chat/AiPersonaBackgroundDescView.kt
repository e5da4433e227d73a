/*
 * Shows an AI persona's description in a card with an edit badge, and opens a full-screen dialog
 * editor for it. The card and the save indicator read their values from StateFlow-style properties
 * on AIProfileViewModel. A save from the editor writes the draft into the view model's description
 * and then asks it to persist for the current user. The editor closes only after the view model
 * reports a save result, or when the user cancels. The editor keeps its own draft and shows the
 * view model's toast while it is open.
 */
package com.obdezo.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.obdezo.controller.AIProfileViewModel
import com.obdezo.controller.AuthViewModel
import com.obdezo.ui.common.FaceLoadingView
import com.obdezo.ui.common.ToastView
import com.obdezo.ui.theme.btnPurple

import kotlinx.coroutines.delay

@Composable
fun AiPersonaBackgroundDescView(
    aiProfileViewModel: AIProfileViewModel,
    authViewModel: AuthViewModel,
    initialText: String
) {
    // These collected values recompose the card: personaDesc fills the text, while personaSaving
    // and personaSaved drive the loading and highlight states of the face indicator.
    val personaDesc by aiProfileViewModel.aiPersonaDesc.collectAsState()
    val editingDesc by aiProfileViewModel.isEditingDesc.collectAsState()
    val personaSaving by aiProfileViewModel.isPersonaSaving.collectAsState()
    val personaSaved by aiProfileViewModel.isPersonaSaved.collectAsState()
    
    // This local flag alone decides whether the editor dialog is shown. The badge or a long press
    // sets it, and cancel or a successful save clears it.
    var showPersonaEditor by remember { mutableStateOf(false) }
    
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 10.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "人设描述",
                color = Color(0xff666666),
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.width(8.dp))
            FaceLoadingView(
                isLoading = personaSaving,
                isHighlighted = personaSaved
            )
            Spacer(modifier = Modifier.weight(1f))
            // The gradient edit badge is one of two ways to open the editor; the other is
            // long-pressing the description card.
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .background(
                        brush = Brush.linearGradient(
                            colors = listOf(Color(0xff5CA9EF), Color(0xffFF6FAE))
                        ),
                        shape = MaterialTheme.shapes.small
                    )
                    .clickable { showPersonaEditor = true },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.Edit,
                    contentDescription = "Edit",
                    modifier = Modifier.size(14.dp),
                    tint = Color.White
                )
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
        
        // Because combinedClickable comes after padding, only the area inside the 14 dp inset
        // reacts to long press.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    brush = Brush.linearGradient(
                        colors = listOf(Color(0xffF7F9FF), Color(0xffF0F5FF))
                    ),
                    shape = RoundedCornerShape(14.dp)
                )
                .border(
                    width = 0.8.dp,
                    brush = Brush.linearGradient(
                        colors = listOf(Color(0xff99CCFF), Color(0xffE5B3FF))
                    ),
                    shape = RoundedCornerShape(14.dp)
                )
                .padding(14.dp)
                .combinedClickable(
                    onLongClick = { showPersonaEditor = true },
                    onClick = { }
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // isBlank treats whitespace-only text as empty, so a description of "   " still shows
            // the placeholder prompt.
            val displayText = if (personaDesc.isBlank()) {
                "还没有人设，要编点儿吗？ 点击右上角按钮或长按本区域，进入编辑"
            } else {
                personaDesc
            }
            Text(
                text = displayText,
                color = Color(0xff666666),
                fontSize = 15.sp,
                lineHeight = 21.sp
            )
        }
    }
    
    // saveResult is read as a plain property; the effect below restarts only when a recomposition
    // sees a new value.
    val saveResult = aiProfileViewModel.saveResult
    LaunchedEffect(saveResult) {
        // When the value turns true, the dialog closes and the flag is cleared, so the next save
        // can trigger it again. A false value does nothing.
        if (saveResult) {
            showPersonaEditor = false
            aiProfileViewModel.resetSaveResult()
        }
    }
    
    // The dialog leaves composition whenever the flag is false, so each reopen starts a fresh
    // draft seeded from the current description.
    if (showPersonaEditor) {
        PersonaDescEditorView(
            initialText = personaDesc,
            aiProfileViewModel = aiProfileViewModel,
            onSave = { newText ->
                aiProfileViewModel.aiPersonaDesc.value = newText
                authViewModel.userInfo.value?.user_id?.let { userId ->
                    aiProfileViewModel.savePersona(userId.toString(), 2, "")
                }
            },
            onCancel = { showPersonaEditor = false }
        )
    }
}

/**
 * Runs a full-screen editing dialog over a local draft. It returns the draft only through onSave
 * and never closes itself; the caller decides when to hide it.
 */
@Composable
fun PersonaDescEditorView(
    initialText: String,
    aiProfileViewModel: AIProfileViewModel,
    onSave: (String) -> Unit,
    onCancel: () -> Unit
) {
    // remember has no key, so changes to initialText while the dialog is open do not overwrite
    // what the user has typed.
    var draftText by remember { mutableStateOf(initialText) }
    val focusRequester = remember { FocusRequester() }
    
    // Dismissal by back press or tapping outside goes through onCancel and discards the draft.
    // Turning off the platform default width lets the surface fill the whole window.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color.White
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .imePadding()
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = onCancel) {
                        Icon(Icons.Default.Close, contentDescription = "Close", modifier = Modifier.size(16.dp).padding(horizontal = 4.dp, vertical = 8.dp))
                    }
                    Text("编辑人设描述", fontWeight = FontWeight.SemiBold)
                    // Save hands over the current draft but leaves the dialog open until the
                    // caller reacts to the save outcome.
                    IconButton(onClick = { onSave(draftText) }) {
                        Icon(
                            Icons.Default.Check,
                            contentDescription = "Save",
                            tint = Color(0xffF62C85),
                            modifier = Modifier.size(16.dp).padding(horizontal = 0.dp, vertical = 0.dp)
                        )
                    }
                }
                
                Spacer(modifier = Modifier.height(16.dp))
                
                // fillMaxSize here takes all the height left under the header and spacer, so the
                // whole area below is the text field.
                TextField(
                    value = draftText,
                    onValueChange = { draftText = it },
                    modifier = Modifier
                        .fillMaxSize()
                        .focusRequester(focusRequester),
                    textStyle = TextStyle(
                        color = Color(0xff666666),
                        fontSize = 16.sp,
                        letterSpacing = 0.4.sp,
                        lineHeight = 25.sp
                    ),
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color.White,
                        unfocusedContainerColor = Color.White,
                        disabledContainerColor = Color.White,
                        cursorColor = btnPurple,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent
                    )
                )
            }
        }
            
        // The toast is drawn inside the dialog window, so it appears above the full-screen surface
        // instead of behind it.
        if (aiProfileViewModel.showToast) {
            // Keyed on Unit, this timer starts each time the toast branch enters composition. It
            // hides the toast after 2000 ms, unless onDismiss has already hidden it.
            LaunchedEffect(Unit) {
                delay(2000)
                aiProfileViewModel.hideToast()
            }
            // isVisible is always true at this point, since this code only runs while showToast is
            // true.
            ToastView(
                message = aiProfileViewModel.toastMessage,
                isVisible = aiProfileViewModel.showToast,
                onDismiss = { aiProfileViewModel.hideToast() }
            )
        }

        // This runs once when the editor appears, putting focus into the text field. It lives in
        // the dialog's content, where the field's FocusRequester is attached.
        LaunchedEffect(Unit) {
            focusRequester.requestFocus()
        }
    }
}
