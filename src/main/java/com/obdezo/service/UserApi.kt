/*
 * Retrofit interface for the user account endpoints, all POST calls under user/ that suspend until
 * the response is converted. Every method sends an App-Version header, which defaults to
 * Constants.API.appVersion. Only logout, getProfile and removeAccount take an Authorization token,
 * and the caller must supply it. Responses are deserialized straight into the declared type:
 * ApiResponse for the code request, User for login and profile calls, Boolean for logout and
 * account removal.
 */
package com.obdezo.service

import com.obdezo.common.Constants
import com.obdezo.model.ApiResponse
import com.obdezo.model.User
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface UserApi {

  // 发送验证码
  @POST("user/sendValidateCode")
  suspend fun sendValidateCode(
    @Body body: SendValidateCodeRequest,
    @Header("App-Version") appVersion: String = Constants.API.appVersion,
  ): ApiResponse<Any?>

  // 登录/注册
  @POST("user/loginOrRegister")
  suspend fun loginOrRegister(
    @Body body: LoginOrRegisterRequest,
    @Header("App-Version") appVersion: String = Constants.API.appVersion,
  ): User

  // 登出
  @POST("user/logout")
  suspend fun logout(
    @Header("Authorization") token: String,
    @Body body: LogoutRequest,
    @Header("App-Version") appVersion: String = Constants.API.appVersion,
  ): Boolean

  // 获取用户信息
  @POST("user/profile")
  suspend fun getProfile(
    @Header("Authorization") token: String,
    @Body params: Map<String, String>,
    @Header("App-Version") appVersion: String = Constants.API.appVersion,
  ): User

  // 更新用户名
  @POST("user/editUserName")
  suspend fun editUserName(
    @Body params: Map<String, String>,
    @Header("App-Version") appVersion: String = Constants.API.appVersion,
  ): User

  // 删除账户
  @POST("user/removeAccount")
  suspend fun removeAccount(
    @Header("Authorization") token: String,
    @Body params: Map<String, String>,
    @Header("App-Version") appVersion: String = Constants.API.appVersion,
  ): Boolean
}
