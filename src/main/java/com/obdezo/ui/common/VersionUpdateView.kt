/*
 * Shows a dialog only while showUpdateDialog is true. When forceUpdate is set, back and outside
 * taps do nothing and no button is shown, so the dialog stays. Otherwise those and the later
 * button all call dismiss().
 */
package com.obdezo.ui.common

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.obdezo.controller.VersionViewModel

/** Tells of a newer version; a forced update offers no way to dismiss it. */
@Composable
fun VersionUpdateView(versionViewModel: VersionViewModel) {
    if (!versionViewModel.showUpdateDialog) return
    val forced = versionViewModel.forceUpdate
    AlertDialog(
        onDismissRequest = { if (!forced) versionViewModel.dismiss() },
        title = { Text("发现新版本 ${versionViewModel.latestVersion}") },
        text = { Text(if (forced) "当前版本已停止使用，请更新后继续" else "请前往应用商店更新") },
        confirmButton = {
            if (!forced) {
                TextButton(onClick = { versionViewModel.dismiss() }) { Text("稍后再说") }
            }
        }
    )
}
