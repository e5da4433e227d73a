/*
 * Defines the app's named colours and a light Material 3 theme whose primary colour is btnPurple.
 * Several names share one value but are separate constants, so changing one leaves the others as
 * they are.
 */
package com.obdezo.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val textPurpleBlue = Color(0xFF5C6BC0)
val textPurple = Color(0xFF9487B9)
val textHintGray = Color(0xFF999999)
val btnPurple = Color(0xFF9487B9)
val MsgBgMe = Color(0xFF9487B9)

@Composable
fun AsstAndroidTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(primary = btnPurple, background = Color.White, surface = Color.White),
        content = content
    )
}
