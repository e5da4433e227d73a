/*
 * Suspends while stepping an Animatable horizontal offset through a shrinking left-right sequence,
 * 30 ms per step, then calls the optional callback; does nothing when the trigger is false.
 */
package com.obdezo.ui.common

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun shakeOffsetAnimation(
    shakeTrigger: Boolean,
    offsetX: Animatable<Float, AnimationVector1D>,
    onShakeComplete: (() -> Unit)? = null,
) {
    if (shakeTrigger) {
        listOf(0f, -16f, 16f, -12f, 12f, -8f, 8f, 0f).forEach { offset ->
            offsetX.animateTo(targetValue = offset, animationSpec = tween(durationMillis = 30))
        }
        onShakeComplete?.invoke()
    }
}
