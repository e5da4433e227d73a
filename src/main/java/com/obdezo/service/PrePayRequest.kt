/*
 * Combines user UUID, product ID, device type and an integer paidSet.
 */
package com.obdezo.service

import java.util.UUID

data class PrePayRequest(
    val userId: UUID,
    val productId: String,
    val deviceType: String,
    val paidSet: Int
)
