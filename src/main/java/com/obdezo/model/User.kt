/*
 * Serializable user record holding identity, token, anonymous flag, paid_set, error fields and
 * optional stories.
 */
package com.obdezo.model

import com.obdezo.common.UUIDSerializer
import kotlinx.serialization.Serializable
import java.util.UUID

/**
 * During decoding, missing err_code and err_msg become empty strings and missing stories becomes
 * null; user_id goes through UUIDSerializer.
 */
@Serializable
data class User(
    @Serializable(with = UUIDSerializer::class)
    val user_id: UUID?,
    val user_name: String?,
    val token: String?,
    val anonymous: Boolean,
    val err_code: String? = "",
    val err_msg: String? = "",
    val paid_set: Int,
    val stories: List<Story>? = null
)
