/*
 * Draws the top bar of the chat screen. Its buttons only set caller-owned MutableState flags to
 * true, so the caller must watch those flags to open the side menu, search or settings, and must
 * reset them itself. The title comes from the view model's aiName flow, collected as Compose state
 * so the header redraws whenever the name changes.
 */
package com.obdezo.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.obdezo.controller.AIProfileViewModel

@Composable
fun ContentViewHeader(
    model: AIProfileViewModel,
    showSideMenu: MutableState<Boolean>,
    showSearch: MutableState<Boolean>,
    showSettings: MutableState<Boolean>
) {
    // statusBarsPadding comes before background, so the white fill starts below the status bar
    // instead of behind it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .background(Color.White),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Side menu button
        IconButton(
            onClick = { showSideMenu.value = true },
            content = {
                Icon(Icons.Default.Menu, contentDescription = "Menu")
            }
        )

        // AI 名称
        val aiName by model.aiName.collectAsState()
        // A blank or whitespace-only name shows the fixed fallback title. Tapping the title opens
        // the side menu, the same as the Menu button.
        Text(
            text = aiName.ifBlank { "泛应" },
            color = Color.Black,
            modifier = Modifier.clickable { showSideMenu.value = true }
        )

        // Weight is only available inside a Row scope. It takes all leftover width, so Search and
        // Settings sit at the far end.
        Spacer(modifier = Modifier.weight(1f)) // Push remaining buttons to the right

        // Search button
        IconButton(
            onClick = { showSearch.value = true },
            content = {
                Icon(Icons.Default.Search, contentDescription = "Search")
            }
        )

        // Settings button
        IconButton(
            onClick = { showSettings.value = true },
            content = {
                Icon(Icons.Default.MoreVert, contentDescription = "Settings")
            }
        )
    }
}
