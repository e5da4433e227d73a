/*
 * Supplies SearchView's leading back-arrow icon as one composable lambda, built once on first
 * access of the object and shared by every recomposition.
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

// Shared composable lambdas used by SearchView, each under a fixed group key.
object SearchViewComposableSingletons {
    /**
     * Same 24dp back arrow and "Menu" label as ContentView's menuIcon, but registered under its
     * own group key, with tracked set to false.
     */
    internal val menuIcon = composableLambdaInstance(
        184873362,
        false,
        @Composable {
            Icon(
                imageVector = Icons.Default.ArrowBackIosNew,
                contentDescription = "Menu",
                modifier = Modifier.size(24.dp),
            )
        }
    ) as @Composable () -> Unit

}
