/*
 * Only callable inside a RowScope; shows the primary button label as plain text.
 */
package com.obdezo.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.CustomAlertPrimaryButton(primaryButton: String) = Text(primaryButton)
