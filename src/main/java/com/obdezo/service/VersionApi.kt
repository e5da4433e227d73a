/*
 * Retrofit GET endpoint returning common/getVersion as an array of strings.
 */
package com.obdezo.service

import retrofit2.http.GET

interface VersionApi {
  @GET("common/getVersion")
  suspend fun getVersion(): Array<String>
}
