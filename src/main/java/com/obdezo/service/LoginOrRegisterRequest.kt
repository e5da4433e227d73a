/*
 * Bundles phone, code, password, scene and device details into one request.
 */
package com.obdezo.service

data class LoginOrRegisterRequest(
    val phoneNo: String,
    val validateCode: String,
    val password: String,
    val scene: String,
    val deviceType: String,
    val deviceToken: String
)
