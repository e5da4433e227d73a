/*
 * Builds one shared Retrofit client on first use and derives each API interface from it, each of
 * them lazily too. The client reads Constants.API.baseUrl only once, so "api.baseUrl" must be set
 * before any service is first touched.
 */
package com.obdezo.common

import com.obdezo.service.AiProfileApi
import com.obdezo.service.SubscriptionApi
import com.obdezo.service.UserApi
import com.obdezo.service.VersionApi
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/** The Retrofit services, built once against Constants.API.baseUrl. */
object NetworkManager {
    private val retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(Constants.API.baseUrl)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    val userApi: UserApi by lazy { retrofit.create(UserApi::class.java) }
    val versionApi: VersionApi by lazy { retrofit.create(VersionApi::class.java) }
    val subscriptionApi: SubscriptionApi by lazy { retrofit.create(SubscriptionApi::class.java) }
    val aiProfileApi: AiProfileApi by lazy { retrofit.create(AiProfileApi::class.java) }
}
