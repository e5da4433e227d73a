/*
 * The confirm action of the settings alert. It shares its three MutableState flags with the
 * dismiss button and carries out the flagged account actions through AuthViewModel.
 */
package com.obdezo.ui.common

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obdezo.controller.AuthViewModel

internal class ConfirmAlertButton(
    private val authViewModel: AuthViewModel,
    private val confirmRemoveAccountAlert: MutableState<Boolean>,
    private val confirmLogoutAlert: MutableState<Boolean>,
    private val showAnyAlert: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // showAnyAlert is cleared on every click, even when neither confirm flag is set.
        TextButton(
            onClick = {
                if (confirmRemoveAccountAlert.value) {
                    // The flags are checked independently; if both are set, removeAccount runs
                    // before logOut.
                    authViewModel.removeAccount()
                    // The flag is cleared only after removeAccount returns. If that call throws,
                    // the lines after it are skipped and the alert stays up with its flags set.
                    confirmRemoveAccountAlert.value = false
                }

                if (confirmLogoutAlert.value) {
                    authViewModel.logOut()
                    confirmLogoutAlert.value = false
                }

                showAnyAlert.value = false
            },
            content = SettingsViewComposableSingletons.confirmLabel
        )
    }
}
