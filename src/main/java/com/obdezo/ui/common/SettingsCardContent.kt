/*
 * The three rows do no work themselves. Subscription navigates straight to the "subscription"
 * route with no confirmation; the other two only raise flags through the caller's callbacks.
 */
package com.obdezo.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.obdezo.controller.AuthViewModel

/** The settings card's rows: subscription, and log out or remove account after a confirmation. */
@Composable
fun SettingsCardContent(
    authViewModel: AuthViewModel,
    navController: NavController,
    showAnyAlert: (Boolean) -> Unit,
    showLogout: (Boolean) -> Unit,
    showRemoveAccount: (Boolean) -> Unit
) {
    Column {
        SettingsRow("订阅") { navController.navigate("subscription") }
        // Each action raises its own flag before the shared showAnyAlert. ConfirmAlertButton then
        // acts on whichever action flag is set.
        SettingsRow("退出登录") { showLogout(true); showAnyAlert(true) }
        SettingsRow("注销账号") { showRemoveAccount(true); showAnyAlert(true) }
    }
}

@Composable
private fun SettingsRow(title: String, onClick: () -> Unit) {
    // clickable comes before padding, so the whole padded row takes taps, not only the text.
    Text(
        text = title,
        color = Color.Black,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp)
    )
}
