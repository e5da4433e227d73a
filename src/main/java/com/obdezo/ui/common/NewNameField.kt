/*
 * Binds a text field to a MutableState owned by the caller, who reads the typed name from it.
 * Calling the instance composes the field.
 */
package com.obdezo.ui.common

import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class NewNameField(
    private val newName: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // Every edit is written back to newName, so the field always shows that state's value.
        TextField(
            value = newName.value,
            onValueChange = { newName.value = it },
            placeholder = SettingsViewComposableSingletons.newNamePlaceholder
        )
    }
}
