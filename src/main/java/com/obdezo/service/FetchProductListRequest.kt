/*
 * Holds a single user UUID as the body of a product-list request.
 */
package com.obdezo.service

import java.util.UUID

data class FetchProductListRequest(
    val userId: UUID
)
