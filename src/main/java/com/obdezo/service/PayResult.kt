/*
 * Reports payment success, with an optional message that defaults to null.
 */
package com.obdezo.service

data class PayResult(val success: Boolean, val message: String? = null)
