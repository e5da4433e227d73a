/*
 * Wraps SubscriptionApi and the Alipay SDK on Dispatchers.IO, turning every outcome into a Result
 * or PayResult instead of a thrown exception. The product-list and prepay calls read the user
 * stored as JSON under "UserInfo" to build the bearer token.
 */
package com.obdezo.service

import android.app.Activity
import com.alipay.sdk.app.PayTask
import com.obdezo.common.UserDefaults
import com.obdezo.controller.SubscriptionProduct
import com.obdezo.model.User
import com.google.gson.Gson
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SubscriptionService(
    private val api: SubscriptionApi
) {
    suspend fun getSubscriptions(): Result<List<SubscriptionProduct>> = withContext(Dispatchers.IO) {
        val gson = Gson()
        val userInfoJson = UserDefaults.getString("UserInfo")
        // Malformed JSON gives null instead of an exception, and that null becomes the "not logged
        // in" failure below.
        val user = userInfoJson?.let {
            try {
                gson.fromJson(it, User::class.java)
            } catch (e: Exception) {
                null
            }
        }

        if (user == null) {
            return@withContext Result.failure(IllegalStateException("User not logged in"))
        }

        // Each missing field gets its own failure message.
        val token = user.token ?: return@withContext Result.failure(IllegalStateException("User token is missing"))
        val userId = user.user_id ?: return@withContext Result.failure(IllegalStateException("User id is missing"))

        val request = FetchProductListRequest(userId)

        try {
            // Network or parsing exceptions come back as Result.failure.
            Result.success(api.getSubscriptions("Bearer $token", request))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }


    suspend fun createPrepayOrder(userId: UUID, productId: String, deviceType: String, paidSet: Int): Result<String> = withContext(Dispatchers.IO) {
        val gson = Gson()
        val userInfoJson = UserDefaults.getString("UserInfo")
        val user = userInfoJson?.let {
            try {
                gson.fromJson(it, User::class.java)
            } catch (e: Exception) {
                null
            }
        }

        // An absent or unreadable user and a missing token share one failure here. The userId
        // comes from the caller, not from the stored user.
        val token = user?.token ?: return@withContext Result.failure(IllegalStateException("User token is missing"))

        runCatching {
            api.createPrepayOrder("Bearer $token", PrePayRequest(userId, productId, deviceType, paidSet))
        }
    }

    suspend fun pay(prepayId: String, activity: Activity): PayResult {
        return withContext(Dispatchers.IO) {
            try {
                val payTask = PayTask(activity)
                // payV2 is a synchronous SDK call, which is why it runs on Dispatchers.IO.
                val result = payTask.payV2(prepayId, true)

                // Only resultStatus "9000" counts as success. Any other status returns the SDK's
                // memo as the message.
                if (result["resultStatus"] == "9000") {
                    PayResult(success = true)
                } else {
                    PayResult(success = false, result["memo"])
                }
            } catch (e: Exception) {
                PayResult(false, e.message)
            }
        }
    }

    suspend fun restorePurchase(userId: String): Result<Boolean> = withContext(Dispatchers.IO) {
        // No stored token is read or sent for restore.
        try {
            Result.success(api.restorePurchase(userId))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
