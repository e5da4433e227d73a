/*
 * Runs each UserApi call on the IO dispatcher and keeps the signed-in user as Gson JSON under the
 * "UserInfo" key in UserDefaults. A login, profile refresh or rename overwrites that record.
 * Auto-login, logout and account removal read the token and user id from it. Successful logout or
 * removal deletes it. Those three calls therefore need a prior login, and without a stored record
 * they return false.
 */
package com.obdezo.service

import com.obdezo.common.UserDefaults
import com.obdezo.model.ApiResponse
import com.obdezo.model.User
import com.google.gson.Gson
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 登录服务
 */
class LoginService(private val api: UserApi) {

    /**
     * 自动登录
     */
    suspend fun tryAutoLogin(): Boolean = withContext(Dispatchers.IO) {
        // With no stored record or no token, this returns false before any network call.
        val userInfo = getUserInfo() ?: return@withContext false
        val token = userInfo.token ?: return@withContext false

        try {
            // The stored id is sent as a lowercase string. A missing id is sent as an empty string
            // rather than stopping the call.
            val userId = getUserInfo()?.user_id?.toString()?.lowercase() ?: ""
            val authHeader = "Bearer $token"
            val params = mapOf("user_id" to userId)

            val profile = api.getProfile(authHeader, params)
            // The fetched profile replaces the whole stored record.
            saveUserInfo(profile)
            true
        } catch (e: Exception) {
            // Any network or parsing exception becomes false, and the stored record is left
            // untouched.
            e.printStackTrace()
            false
        }
    }

    /**
     * 验证码登录注册
     */
    suspend fun loginOrRegister(
        phoneNo: String,
        validateCode: String,
        password: String,
        scene: String
    ): Result<User> = withContext(Dispatchers.IO) {
        try {
            // If no device token has been saved, an empty string is sent.
            val deviceToken = UserDefaults.getString("device_token") ?: ""
            val request = LoginOrRegisterRequest(
                phoneNo = phoneNo,
                validateCode = validateCode,
                password = password,
                scene = scene,
                deviceType = "android",
                deviceToken = deviceToken
            )
            val result = api.loginOrRegister(request)
            // Only the exact string "0" counts as success. For example, "1" yields a failure
            // carrying the server's err_msg, or the default text when that is null.
            if (result.err_code == "0") {
                saveUserInfo(result)
                Result.success(result)
            } else {
                Result.failure(Exception(result.err_msg ?: "登录失败"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Result.failure(e)
        }
    }

    /**
     * 注销
     */
    suspend fun logout(): Boolean = withContext(Dispatchers.IO) {
        val userInfo = getUserInfo() ?: return@withContext false
        val token = userInfo.token ?: return@withContext false

        try {
            val userId = getUserInfo()?.user_id?.toString()?.lowercase() ?: ""
            val request = LogoutRequest(user_id = userId, device_type = "android")
            val authHeader = "Bearer $token"
            val success = api.logout(authHeader, request)
            // The local record is cleared only when the server reports success. A false result or
            // an exception keeps the user stored.
            if (success) {
                clearUserInfo()
            }
            success
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * 发送验证码
     */
    suspend fun sendValidateCode(phoneNo: String, scene: String): Result<ApiResponse<Any?>> = withContext(Dispatchers.IO) {
        try {
            val request = SendValidateCodeRequest(phoneNo = phoneNo, scene = scene)
            val result = api.sendValidateCode(request)
            // Success is read from the generic response's code field, and the error text comes
            // from its message field.
            if (result.code == "0") {
                Result.success(result)
            } else {
                Result.failure(Exception(result.message ?: "发送失败"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Result.failure(e)
        }
    }

    /**
     * 删除账号
     */
    suspend fun removeAccount(): Boolean = withContext(Dispatchers.IO) {
        val userInfo = getUserInfo() ?: return@withContext false
        val token = userInfo.token ?: return@withContext false

        try {
            val userId = getUserInfo()?.user_id?.toString()?.lowercase() ?: ""
            val authHeader = "Bearer $token"
            val params = mapOf("user_id" to userId)
            val success = api.removeAccount(authHeader, params)
            // As with logout, local data is removed only after the server confirms.
            if (success) {
                clearUserInfo()
            }
            success
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * 编辑用户名
     */
    suspend fun editUserName(userId: UUID, newName: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // The UUID is lowercased so its hex letters match the format used by the other calls.
            val params = mapOf("user_id" to userId.toString().lowercase(), "user_name" to newName)
            val updatedUser = api.editUserName(params)
            saveUserInfo(updatedUser)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * A new Gson instance is built on each call, and the JSON replaces any previous value under
     * the key.
     */
    private fun saveUserInfo(user: User) {
        val json = Gson().toJson(user)
        UserDefaults.putString("UserInfo", json)
    }

    fun getUserInfo(): User? {
        val json = UserDefaults.getString("UserInfo") ?: return null
        return try {
            // Unparseable JSON yields null, so callers treat the user as not logged in.
            Gson().fromJson(json, User::class.java)
        } catch (e: Exception) {
            null
        }
    }

    private fun clearUserInfo() {
        UserDefaults.remove("UserInfo")
    }
}
