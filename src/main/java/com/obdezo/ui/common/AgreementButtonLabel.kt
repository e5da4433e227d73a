/*
 * The text of the agree button, as a composable slot.
 */
package com.obdezo.ui.common

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun AgreementButtonLabel() {
    Text("同意")
}
