/*
 * Builds a single-path send icon as a Compose ImageVector the first time it is read and returns
 * that same instance on later reads, holding it in a file-private nullable field.
 */
package com.obdezo.ui.common

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
* Send icon vector, built on first access and cached.
*/
val SendIcon: ImageVector
    get() {
        // Once the cache field is set, every later read returns it without rebuilding the path.
        if (_sendIcon != null) return _sendIcon!!
        // The viewport matches the default size, so one path unit maps to one dp at default size;
        // for example, 21.8262 units wide gives 21.8262 dp.
        _sendIcon = ImageVector.Builder(
            name = "SendIcon",
            defaultWidth = 21.8262.dp, defaultHeight = 21.3965.dp, viewportWidth = 21.8262f, viewportHeight = 21.3965f
        ).apply {
            // One closed path filled black at 85% alpha with the non-zero rule and no stroke
            // brush, so the stroke settings have no visible effect.
            path(fill = SolidColor(Color.Black), fillAlpha = 0.85f, stroke = null, strokeAlpha = 1.0f, strokeLineWidth = 0.0f, strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f, pathFillType = PathFillType.NonZero) {
                moveTo(12.2266f, 21.3965f)
                curveTo(12.9297f, 21.3965f, 13.4277f, 20.791f, 13.7891f, 19.8535f)
                lineTo(20.1855f, 3.14453f)
                curveTo(20.3613f, 2.69531f, 20.459f, 2.29492f, 20.459f, 1.96289f)
                curveTo(20.459f, 1.32812f, 20.0684f, 0.9375f, 19.4336f, 0.9375f)
                curveTo(19.1016f, 0.9375f, 18.7012f, 1.03516f, 18.252f, 1.21094f)
                lineTo(1.45508f, 7.64648f)
                curveTo(0.634766f, 7.95898f, 0.0f, 8.45703f, 0.0f, 9.16992f)
                curveTo(0.0f, 10.0684f, 0.683594f, 10.3711f, 1.62109f, 10.6543f)
                lineTo(6.89453f, 12.2559f)
                curveTo(7.51953f, 12.4512f, 7.87109f, 12.4316f, 8.29102f, 12.041f)
                lineTo(19.0039f, 2.03125f)
                curveTo(19.1309f, 1.91406f, 19.2773f, 1.93359f, 19.375f, 2.02148f)
                curveTo(19.4727f, 2.11914f, 19.4824f, 2.26562f, 19.3652f, 2.39258f)
                lineTo(9.39453f, 13.1445f)
                curveTo(9.01367f, 13.5449f, 8.98438f, 13.877f, 9.16992f, 14.5312f)
                lineTo(10.7227f, 19.6875f)
                curveTo(11.0156f, 20.6738f, 11.3184f, 21.3965f, 12.2266f, 21.3965f)
                close()
            }
        }.build()
        // Non-null here because the field was just assigned above.
        return _sendIcon!!
    }
/**
 * Starts null, so the first read of SendIcon triggers the build.
 */
private var _sendIcon: ImageVector? = null
