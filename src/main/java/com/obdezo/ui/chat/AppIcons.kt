/*
 * Shared references to the Material close and edit icons.
 */
package com.obdezo.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit

object AppIcons {
    val Close = Icons.Default.Close
    val Edit = Icons.Default.Edit
}
