/*
 * Asks the server for the newest app version and holds the Compose state that drives an update
 * dialog. checkVersion starts a coroutine in viewModelScope and reads a list from VersionService.
 * The first item is the latest version and the second marks whether the update is "forced". Only
 * when the installed version is lower does it set latestVersion, forceUpdate and showUpdateDialog.
 * dismiss hides the dialog but keeps the other two values.
 */
package com.obdezo.controller

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obdezo.common.Constants
import com.obdezo.common.NetworkManager
import com.obdezo.service.VersionService
import kotlinx.coroutines.launch

class VersionViewModel : ViewModel() {
    var showUpdateDialog by mutableStateOf(false)
    private set
    var latestVersion by mutableStateOf("")
    private set
    var forceUpdate by mutableStateOf(false)
    private set

    val versionService = VersionService(NetworkManager.versionApi)

    fun checkVersion(context: Context) {
        viewModelScope.launch {
            val result = versionService.getVersion()
            result.onSuccess { res ->
                if(res.size < 2) return@onSuccess
                val serverLatest = res[0]
                val serverForced = res[1].equals("forced", ignoreCase = true) == true
                val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                // When versionName is null, the app version sent to the server is compared instead.
                val currentVersion = pInfo.versionName ?: Constants.API.appVersion
                // 简单版本号比较
                if (isVersionLower(currentVersion, serverLatest)) {
                    // The version and forced flag are set before the dialog flag, so the dialog
                    // reads the current values when it appears.
                    latestVersion = serverLatest
                    forceUpdate = serverForced
                    showUpdateDialog = true
                }
            }.onFailure { e ->
                Log.e("VersionViewModel", "获取版本失败", e)
            }
        }
    }

    fun dismiss() {
        showUpdateDialog = false
    }

    /**
     * Compares the dot-separated parts as integers from left to right, and a missing or
     * non-numeric part counts as 0. For example, "1.2" against "1.10.0" gives 2 < 10, so it
     * returns true. "1.0" against "1" compares as equal and returns false.
     */
    private fun isVersionLower(current: String, server: String): Boolean {
        val c = current.split(".")
        val s = server.split(".")
        val len = maxOf(c.size, s.size)
        for (i in 0 until len) {
            val cv = c.getOrNull(i)?.toIntOrNull() ?: 0
            val sv = s.getOrNull(i)?.toIntOrNull() ?: 0
            if (cv < sv) return true
            if (cv > sv) return false
        }
        return false
    }
}
