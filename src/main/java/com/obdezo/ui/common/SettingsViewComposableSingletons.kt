/*
 * Composable lambdas created once and reused by every composition. The RowScope receiver fits
 * TextButton's content slot.
 */
package com.obdezo.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button labels and the placeholder shared by the SettingsView dialog parts.
internal object SettingsViewComposableSingletons {
    val cancelEditNameLabel: @Composable RowScope.() -> Unit = { Text("取消") }
    val newNamePlaceholder: @Composable () -> Unit = { Text("新用户名") }
    val confirmLabel: @Composable RowScope.() -> Unit = { Text("确定") }
    val cancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }
}
