package com.obdezo.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.obdezo.controller.AIProfileViewModel
import com.obdezo.controller.AuthViewModel
import kotlin.jvm.internal.Ref

/**
 * Wraps the AIProfileView with the side menu state and the view models it needs.
 *
 * @param showSideMenu The mutable state which controls whether the side menu is open or closed.
 * @param aiProfileViewModel The view model for the AI profile.
 * @param authViewModel The view model for authentication.
 * @param navController The navigation controller.
 */
internal class ContentViewAiProfileContent(
    private val showSideMenu: Ref.ObjectRef<MutableState<Boolean>>,
    private val aiProfileViewModel: AIProfileViewModel,
    private val authViewModel: AuthViewModel,
    private val navController: NavController
) {
    @Composable
    operator fun invoke() {
        // element is read on each composition, so a new MutableState placed in the Ref is used
        // from the next recomposition. The Ref itself is not snapshot state, so changing it does
        // not trigger one.
        AIProfileView(
            showSideMenu.element,
            aiProfileViewModel,
            authViewModel,
            navController
        )
    }
}
