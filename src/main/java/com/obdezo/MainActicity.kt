/*
 * Builds the Compose UI from an AuthViewModel and a VersionViewModel tied to this Activity. Half a
 * second after creation, it asks the version view model to run its version check, passing this
 * Activity as the context.
 */
package com.obdezo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.obdezo.controller.AuthViewModel
import com.obdezo.controller.VersionViewModel
import com.obdezo.ui.common.MainView
import com.obdezo.ui.theme.AsstAndroidTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActicity : ComponentActivity() {
    lateinit var authViewModel: AuthViewModel
    lateinit var versionViewModel: VersionViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // The application-aware factory can build view models whose constructor takes the
        // Application, while VersionViewModel below uses the default factory.
        this.authViewModel = ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory.getInstance(this.application)
        )[AuthViewModel::class.java]

        this.versionViewModel = ViewModelProvider(this@MainActicity)[VersionViewModel::class.java]

        setContent {
            AsstAndroidTheme {
                MainView(authViewModel, versionViewModel)
            }
        }

        // 延迟500毫秒后检查版本
        lifecycleScope.launch {
            // lifecycleScope ties this coroutine to the Activity, so the check is cancelled if the
            // Activity is destroyed before the delay ends.
            delay(500)
            versionViewModel.checkVersion(this@MainActicity) // 传入 Activity 作为 Context
        }
    }
}
