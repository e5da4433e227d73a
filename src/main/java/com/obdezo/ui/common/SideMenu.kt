/*
 * Draws an overlay only while isOpen is true. A full-screen translucent black layer calls
 * onDismiss when tapped, and a white panel with the caller's content sits on its left edge.
 */
package com.obdezo.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** A panel from the left edge over a dimmed screen; a tap on the dimmed part dismisses it. */
@Composable
fun SideMenu(isOpen: Boolean, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // While closed, nothing is composed, so state remembered inside content is dropped and rebuilt
    // on the next open.
    if (!isOpen) return
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x66000000))
            .clickable { onDismiss() }
    ) {
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(0.85f)
                .background(Color.White)
                .clickable(enabled = false) {}
        ) {
            content()
        }
    }
}
