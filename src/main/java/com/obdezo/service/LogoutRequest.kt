/*
 * Pairs a user ID with a device type, using snake_case property names.
 */
package com.obdezo.service

data class LogoutRequest(
    val user_id: String,
    val device_type: String
)
