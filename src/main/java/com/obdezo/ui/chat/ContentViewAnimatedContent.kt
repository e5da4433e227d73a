/*
 * Picks the login or register screen from the target state string. Each screen's callbacks change
 * the view model's needs-login and needs-register flags, which moves the view between the two
 * screens.
 */
package com.obdezo.ui.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import com.obdezo.controller.AuthViewModel
import com.obdezo.ui.common.LoginView
import com.obdezo.ui.common.RegisterView

class ContentViewAnimatedContent(
    private val authViewModel: AuthViewModel
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, targetState: String) {
        // Any other target state shows nothing. When switching screens, the callbacks clear one
        // flag before they set the other.
        when (targetState) {
            "login" -> LoginView(authViewModel, { authViewModel.setNeedsLogin(false) }, { authViewModel.setNeedsLogin(false); authViewModel.setNeedsRegister(true) })
            "register" -> RegisterView(authViewModel, { authViewModel.setNeedsRegister(false); authViewModel.setNeedsLogin(true) })
        }
    }
}
