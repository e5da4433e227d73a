/*
 * Wraps the edit-name dialog's cancel button around a MutableState shared with the dialog. Calling
 * the instance composes the button.
 */
package com.obdezo.ui.common

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CancelEditNameButton(
    private val showEditNameDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Only clears showEditNameDialog; whatever was typed into newName is left as it is.
        TextButton(
            onClick = { showEditNameDialog.value = false },
            content = SettingsViewComposableSingletons.cancelEditNameLabel
        )
    }
}
