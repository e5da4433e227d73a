/*
 * Pairs a phone number with a scene string for a code request.
 */
package com.obdezo.service

data class SendValidateCodeRequest(
    val phoneNo: String,
    val scene: String
)
