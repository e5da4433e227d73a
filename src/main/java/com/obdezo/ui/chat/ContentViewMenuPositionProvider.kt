/*
 * Places a popup so that its bottom edge rests on the top edge of a bubble and its left edge lines
 * up with the bubble's left edge. The bubble's global bounds come from shared mutable state.
 */
package com.obdezo.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider
import kotlin.math.roundToInt

class ContentViewMenuPositionProvider(
    private val bubbleGlobalRect: MutableState<Rect>
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize
    ): IntOffset {
        // The rect is read on each positioning pass. For example, a bubble at left 40.4 and top
        // 300 with a popup 80 tall gives an offset of (40, 220).
        return IntOffset(
            bubbleGlobalRect.value.left.roundToInt(),
            (bubbleGlobalRect.value.top - popupContentSize.height).roundToInt()
        )
    }
}
