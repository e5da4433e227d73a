/*
 * Supplies SearchJumpView's back arrow as a single composable lambda, created once when the object
 * is first accessed and reused across recompositions.
 */
@file:OptIn(ComposeCompilerApi::class)

package com.obdezo.ui.chat

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by SearchJumpView, each under a fixed group key.
object SearchJumpViewComposableSingletons {
    internal val backIcon = composableLambdaInstance(
        1274320197,
        false,
        @Composable {
            Icon(
                imageVector = Icons.Default.ArrowBackIosNew,
                contentDescription = "返回",
                modifier = Modifier.size(24.dp),
            )
        }
    ) as @Composable () -> Unit

}
