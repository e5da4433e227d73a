/*
 * Generic immutable wrapper pairing a string code and an optional message with a typed payload.
 */
package com.obdezo.model

data class ApiResponse<T>(val code: String,
                          val message: String?,
                          val data: T)
