/*
 * Draws a 16 dp heart icon whose tint is picked from the highlight and loading flags and eased
 * toward each new target over one second. While loading, a keyed effect flips a remembered toggle
 * that swaps the loading tint.
 */
package com.obdezo.ui.common

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Heart icon whose tint alternates between sky blue and soft pink every second while loading.
 *
 * @param isLoading default is False
 * @param isHighlighted default is False
 */
@Composable
fun FaceLoadingView(
    isLoading: Boolean = false,
    isHighlighted: Boolean = false,
    modifier: Modifier = Modifier
) {
    val tintColor = remember { mutableStateOf(Color.Gray) }
    val toggle = remember { mutableStateOf(false) }

    // A change in isLoading cancels and restarts this loop; when it is false the loop exits at
    // once, since isLoading never changes within one run.
    LaunchedEffect(isLoading) {
        while (isLoading) {
            toggle.value = !toggle.value
            // The first pass sets toggle to true, so blue comes first and pink a second later.
            tintColor.value = if (toggle.value) Color(92, 169, 239) else Color(255, 111, 174)
            delay(1000)
        }
    }
    val color by animateColorAsState(
        targetValue = when {
            // Highlight takes priority over loading.
            isHighlighted -> Color(0xFF9C27B0)// purple
            isLoading -> tintColor.value
            else -> Color(0xFFC0C0C0)// silver
        },
        animationSpec = tween(durationMillis = 1000)
    )

    Icon(
        imageVector = Icons.Filled.Favorite,
        contentDescription = "Face Loading",
        modifier = modifier.size(16.dp),
        tint = color
    )
}
