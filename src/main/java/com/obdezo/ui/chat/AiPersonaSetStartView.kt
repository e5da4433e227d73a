/*
 * Uses two view models. The AIProfileViewModel passed in receives the chosen mode and the load
 * request. The AuthViewModel is fetched from the hosting activity only to read the user id. The
 * rows come from a fixed list, and each row's index doubles as the stored persona type.
 */
package com.obdezo.ui.chat

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.obdezo.common.UserDefaults
import com.obdezo.controller.AIProfileViewModel
import com.obdezo.controller.AIProfileViewModel.PersonaSetupMode
import com.obdezo.controller.AuthViewModel
import com.obdezo.ui.theme.textPurple

/**
 * Order matters: a row's position plus one is the number saved, so inserting or moving an entry
 * changes what values saved earlier mean.
 */
private val setupMethods = listOf(
    SetupMethod("标签", "用几个标签描述TA的性格", PersonaSetupMode.tags),
    SetupMethod("背景描述", "写一段TA的人设背景", PersonaSetupMode.background),
    SetupMethod("对话导入", "导入你们的聊天记录，让TA学习说话方式", PersonaSetupMode.chatImport)
)

/**
 * Lists the persona setup modes. A pick becomes the selected mode, is kept as "ai_persona_type"
 * (1 tags, 2 background, 3 chat import), loads that mode's data and closes the view.
 */
@Composable
fun AiPersonaSetStartView(
    aiProfileViewModel: AIProfileViewModel,
    navController: NavController,
    onClose: () -> Unit
) {
    // Scoped to the activity, so other screens of that activity get the same AuthViewModel. The
    // cast throws ClassCastException if the local context is not a ComponentActivity.
    val authViewModel: AuthViewModel = viewModel(LocalContext.current as ComponentActivity)
    Column(modifier = Modifier.fillMaxSize().background(Color.White).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("选择人设方式", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = onClose) { Icon(AppIcons.Close, contentDescription = "关闭") }
        }
        setupMethods.forEachIndexed { index, method ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // The mode is set and saved first, so it changes even when no load
                        // follows.
                        aiProfileViewModel.selectedMode.value = method.mode
                        UserDefaults.putInt("ai_persona_type", index + 1)
                        // With no user info or no user_id, nothing is loaded, yet the mode and the
                        // saved type still change and the view still closes. The id goes to the
                        // view model as its string form.
                        authViewModel.userInfo.value?.user_id?.let {
                            aiProfileViewModel.loadAiPersona(method.mode, it.toString())
                        }
                        onClose()
                    }
                    .padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(method.mode.getIcon(), contentDescription = null, tint = textPurple)
                Column(modifier = Modifier.padding(start = 12.dp)) {
                    Text(method.title, color = Color.Black, fontWeight = FontWeight.SemiBold)
                    Text(method.subtitle, color = Color.Gray)
                }
            }
        }
    }
}
