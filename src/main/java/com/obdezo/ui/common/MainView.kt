/*
 * Builds the app's root screen, choosing the start route from a title id saved in the "default"
 * shared preferences and hosting the chat, story, settings and subscription routes in an animated
 * navigation host. Forward navigation slides the new screen in from the right and the old one out
 * to the left over 200 ms, and going back reverses both directions. Over the host it draws a
 * version-update dialog, an account toast and a dialog about pre-login chat history, each driven
 * by state flows collected from the view models. After the first composition it calls the optional
 * onLoaded callback.
 */
package com.obdezo.ui.common

import android.content.Context
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.rememberNavController
import com.obdezo.controller.AuthViewModel
import com.obdezo.controller.SubscriptionViewModel
import com.obdezo.controller.VersionViewModel
import com.obdezo.ui.chat.ContentView
import com.google.accompanist.navigation.animation.AnimatedNavHost
import com.google.accompanist.navigation.animation.composable
import kotlinx.coroutines.delay

@Composable
fun MainView(authViewModel: AuthViewModel, versionViewModel: VersionViewModel, onLoaded: (() -> Unit)? = null) {

    val context = LocalContext.current
    val sharedPref = context.getSharedPreferences("default", Context.MODE_PRIVATE)

    // Both preference reads sit inside remember, so they happen only on the first composition;
    // later changes to the stored values are not picked up until MainView leaves and re-enters the
    // composition.
    var selectedTitle = remember { mutableStateOf(sharedPref.getString("selectedTitle", "聊天") ?: "聊天") }
    // -1 is the default when the key is missing, and startDestination maps it to "chat"; any other
    // stored id, such as 7, starts at "story".
    var selectedTitleId = remember { mutableStateOf(sharedPref.getLong("selectedTitleId", -1L)) }

    Box(modifier = Modifier.fillMaxSize()) {
    }

    // The same controller is handed to every screen, so they all navigate within this one host and
    // back stack.
    val navController = rememberNavController()

    // 主内容区域
    Box(modifier = Modifier.fillMaxSize()) {
        // 主内容区域
        AnimatedNavHost(
            navController = navController,
            startDestination = if(selectedTitleId.value == -1L) "chat" else "story",
            enterTransition = { slideInHorizontally(
                animationSpec = tween(200),
                initialOffsetX = { it }
            ) },
            exitTransition = { slideOutHorizontally(
                animationSpec = tween(200),
                targetOffsetX = { -it }
            ) },
            popEnterTransition = { slideInHorizontally(
                animationSpec = tween(200),
                initialOffsetX = { -it }
            ) },
            popExitTransition = { slideOutHorizontally(
                animationSpec = tween(200),
                targetOffsetX = { it }
            ) }
        ) {
            composable("chat") { ContentView(authViewModel,navController) }
            // The story screen is not part of this app, so a saved story title opens the chat.
            composable("story") { ContentView(authViewModel,navController) }
            composable("setting") { SettingsView(authViewModel,navController) }
            // Inside a navigation destination, viewModel() is scoped to that route's back-stack
            // entry, so the SubscriptionViewModel lives only while "subscription" is on the stack.
            composable("subscription") {val subscriptionViewModel: SubscriptionViewModel = viewModel();SubscriptionView(authViewModel,subscriptionViewModel,navController) }
        }

        // 全局版本更新弹窗
        VersionUpdateView(versionViewModel = versionViewModel)

        // 登录、注册界面之外的账号提示（注册成功、注销账号等），那两个界面自己显示提示
        val showAuthToast = authViewModel.showToast.collectAsState().value
        // The toast appears only when showToast is true and both needsLogin and needsRegister are
        // false.
        if (showAuthToast && !authViewModel.needsLogin.collectAsState().value && !authViewModel.needsRegister.collectAsState().value) {
            // Keyed on Unit, the timer starts when this branch enters the composition and is
            // cancelled if the branch leaves, so each new appearance gets a fresh two-second
            // countdown.
            LaunchedEffect(Unit) {
                delay(2000)
                authViewModel.hideToast()
            }
            ToastView(authViewModel.toastMessage.collectAsState().value) { authViewModel.hideToast() }
        }

        // 登录后询问如何处理匿名时的聊天记录
        if (authViewModel.mergeMsgAlert.collectAsState().value) {
            // onDismissRequest does nothing, so tapping outside or pressing back leaves the dialog
            // open; it stays on screen while mergeMsgAlert is true.
            AlertDialog(
                onDismissRequest = {},
                title = { Text("登录前的聊天记录") },
                text = { Text("要把登录前的聊天记录合并到当前账号吗？") },
                confirmButton = { TextButton(onClick = { authViewModel.mergeAnonymousMessages() }) { Text("合并") } },
                dismissButton = { TextButton(onClick = { authViewModel.dropAnonymousMessages() }) { Text("删除") } }
            )
        }

    }

    // 通知调用方内容已加载完成
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once after MainView first composes, and a null callback is
        // skipped.
        onLoaded?.invoke()
    }
}
