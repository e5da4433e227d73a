/*
 * Builds a bubble outline from two parts. A rounded rectangle with 16px corners fills all but the
 * bottom 20px of the size, and a 24px-wide triangle centred below it points down to the bottom
 * edge.
 */
package com.obdezo.ui.common

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * 泡泡形状：圆角矩形 + 底部居中小三角
 */
class BubbleShape : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        // A height below 20 makes the rectangle's bottom edge negative.
        val path = Path().apply {
            // 主体圆角矩形
            addRoundRect(
                androidx.compose.ui.geometry.RoundRect(
                    rect = androidx.compose.ui.geometry.Rect(0f, 0f, size.width, size.height - 20f),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(16f, 16f)
                )
            )
            // 底部三角形
            moveTo(size.width / 2f - 12f, size.height - 20f)
            // For a 200x100 size, the body spans y 0 to 80. The triangle runs from (88, 80) to its
            // tip at (100, 100) and back to (112, 80).
            lineTo(size.width / 2f, size.height)
            lineTo(size.width / 2f + 12f, size.height - 20f)
            close()
        }
        // A generic outline keeps the combined path, tail included.
        return Outline.Generic(path)
    }
}
