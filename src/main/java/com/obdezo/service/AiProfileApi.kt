/*
 * Declares a Retrofit POST endpoint that sends a persona request as JSON body and returns the raw
 * response text.
 */
package com.obdezo.service

import com.obdezo.common.Constants
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface AiProfileApi {
    @POST("aipersona/savePersona")
    suspend fun uploadPersona(
        @Body body: AiPersonaDescRequest,
        @Header("App-Version") version: String = Constants.API.appVersion
    ): String
}
