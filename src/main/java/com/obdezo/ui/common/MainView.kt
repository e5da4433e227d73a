package com.obdezo.ui.common

import android.content.Context
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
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

@Composable
fun MainView(authViewModel: AuthViewModel, versionViewModel: VersionViewModel, onLoaded: (() -> Unit)? = null) {

    val context = LocalContext.current
    val sharedPref = context.getSharedPreferences("default", Context.MODE_PRIVATE)

    // Read once thanks to remember; later preference writes are not picked up until MainView
    // re-enters composition.
    var selectedTitle = remember { mutableStateOf(sharedPref.getString("selectedTitle", "聊天") ?: "聊天") }
    // -1 means no title id is stored; it selects "chat" as the start destination, any other id
    // selects "story".
    var selectedTitleId = remember { mutableStateOf(sharedPref.getLong("selectedTitleId", -1L)) }

    Box(modifier = Modifier.fillMaxSize()) {
    }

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
            composable("setting") { SettingsView(authViewModel,navController) }
            // viewModel() here is scoped to the "subscription" back stack entry, so each visit
            // gets its own SubscriptionViewModel, cleared when that entry is popped.
            composable("subscription") {val subscriptionViewModel: SubscriptionViewModel = viewModel();SubscriptionView(authViewModel,subscriptionViewModel,navController) }
        }

        // 全局版本更新弹窗
        VersionUpdateView(versionViewModel = versionViewModel)

    }

    // 通知调用方内容已加载完成
    LaunchedEffect(Unit) {
        // LaunchedEffect keyed on Unit runs once when MainView enters composition, so onLoaded
        // fires once rather than on every recomposition.
        onLoaded?.invoke()
    }
}
