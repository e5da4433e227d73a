package com.obdezo.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button labels and the placeholder shared by the SettingsView dialog parts.
internal object ComposableSingletonsSettingsViewKt {
    val lambda8: @Composable RowScope.() -> Unit = { Text("取消") }
    val lambda10: @Composable () -> Unit = { Text("新用户名") }
    val lambda11: @Composable RowScope.() -> Unit = { Text("确定") }
    val lambda12: @Composable RowScope.() -> Unit = { Text("取消") }
}
