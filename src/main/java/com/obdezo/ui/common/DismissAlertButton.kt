/*
 * Built on the same three MutableState objects as ConfirmAlertButton, so cancelling resets exactly
 * the state that button would act on.
 */
package com.obdezo.ui.common

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DismissAlertButton(
    private val confirmRemoveAccountAlert: MutableState<Boolean>,
    private val confirmLogoutAlert: MutableState<Boolean>,
    private val showAnyAlert: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Clears all three flags and calls no AuthViewModel action, so whichever confirmation was
        // pending is dropped.
        TextButton(
            onClick = {
                confirmRemoveAccountAlert.value = false
                confirmLogoutAlert.value = false
                showAnyAlert.value = false
            },
            content = SettingsViewComposableSingletons.cancelLabel
        )
    }
}
