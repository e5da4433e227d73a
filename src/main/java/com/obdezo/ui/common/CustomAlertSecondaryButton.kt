/*
 * Only callable inside a RowScope; shows the secondary button label as plain text.
 */
package com.obdezo.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.CustomAlertSecondaryButton(secondaryButton: String,) = Text(secondaryButton)
