/*
 * Declares Retrofit suspend endpoints for Alipay subscriptions. Product listing and prepay
 * creation send a bearer token and an App-Version header, while restore sends only a userId query
 * parameter.
 */
package com.obdezo.service

import com.obdezo.common.Constants
import com.obdezo.controller.SubscriptionProduct
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface SubscriptionApi {

    /**
     * App-Version defaults to Constants.API.appVersion, so callers pass only the token and the
     * body.
     */
    @POST("/api/pay/alipay/fetchProductInfoForAndroid")
    suspend fun getSubscriptions(
        @Header("Authorization") token: String, 
        @Body body: FetchProductListRequest,
        @Header("App-Version") version: String = Constants.API.appVersion
    ): List<SubscriptionProduct>

    @POST("/api/pay/alipay/prepay")
    suspend fun createPrepayOrder(
        @Header("Authorization") token: String, 
        @Body body: PrePayRequest,
        @Header("App-Version") version: String = Constants.API.appVersion
    ): String

    @POST("/api/pay/alipay/restore")
    suspend fun restorePurchase(@Query("userId") userId: String): Boolean
}
