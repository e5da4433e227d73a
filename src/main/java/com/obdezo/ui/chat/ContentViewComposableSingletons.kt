/*
 * Holds the composable lambdas that ContentView draws for its toolbar icons, typing indicator and
 * send button. Each is built once, when the object is first accessed, and reused on every
 * recomposition. Four are wrapped by composableLambdaInstance with a fixed integer group key and
 * tracked set to false, then cast to a plain composable function type. The typing indicator is an
 * ordinary lambda. None captures state, so callers can pass them as slot content without
 * allocating a new lambda each time.
 */
@file:OptIn(ComposeCompilerApi::class)

package com.obdezo.ui.chat

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.unit.dp
import com.obdezo.ui.common.SendIcon
import com.obdezo.ui.common.TypingIndicatorView
import com.obdezo.ui.theme.MsgBgMe

// Shared composable lambdas used by ContentView, each under a fixed group key.
object ContentViewComposableSingletons {
    internal val menuIcon = composableLambdaInstance(
        1510009861,
        false,
        @Composable {
            Icon(
                imageVector = Icons.Default.ArrowBackIosNew,
                contentDescription = "Menu",
                modifier = Modifier.size(24.dp),
            )
        }
    ) as @Composable () -> Unit

    /**
     * Search glyph at the same 24dp size as the other toolbar icons.
     */
    internal val searchIcon = composableLambdaInstance(
        1981118460,
        false,
        @Composable {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = "Search",
                modifier = Modifier.size(24.dp),
            )
        }
    ) as @Composable () -> Unit

    /**
     * Vertical overflow glyph, labelled "More" for accessibility.
     */
    internal val moreIcon = composableLambdaInstance(
        -498361347,
        false,
        @Composable {
            Icon(
                imageVector = Icons.Default.MoreVert,
                contentDescription = "More",
                modifier = Modifier.size(24.dp),
            )
        }
    ) as @Composable () -> Unit

    /**
     * A plain composable lambda: a composableLambdaInstance can't be cast to a function type with a
     * receiver. The scope receiver is ignored, so this fits AnimatedVisibility's content slot. The indicator
     * spans the full width with 12dp insets on each side.
     */
    internal val typingIndicator: @Composable AnimatedVisibilityScope.() -> Unit = {
            TypingIndicatorView(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
            )
        }

    internal val sendIcon = composableLambdaInstance(
        943665084,
        false,
        @Composable {
            // rememberVectorPainter caches the painter for the SendIcon vector across
            // recompositions. The tint recolours it with MsgBgMe, and 22dp keeps it slightly
            // smaller than the 24dp toolbar icons.
            Icon(
                painter = rememberVectorPainter(SendIcon),
                contentDescription = "Send",
                modifier = Modifier
                    .size(22.dp),
                tint = MsgBgMe
            )
        }
    ) as @Composable () -> Unit

}
