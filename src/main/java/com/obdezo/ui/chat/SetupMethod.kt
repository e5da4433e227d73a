/*
 * Bundles a title, a subtitle and a persona setup mode as one immutable value.
 */
package com.obdezo.ui.chat

import com.obdezo.controller.AIProfileViewModel

data class SetupMethod(
    val title: String,
    val subtitle: String,
    val mode: AIProfileViewModel.PersonaSetupMode
)
