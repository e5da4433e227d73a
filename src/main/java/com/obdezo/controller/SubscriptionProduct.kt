/*
 * Immutable value holding a subscription product's store listing details and subscription flag.
 */
package com.obdezo.controller

data class SubscriptionProduct(
    val appStoreId: String,
    val displayName: String,
    val description: String,
    val displayPrice: String,
    val paidSet: Int,
    val subscribed: Boolean
)
