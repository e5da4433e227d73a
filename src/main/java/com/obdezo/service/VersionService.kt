/*
 * Wraps VersionApi.getVersion so callers receive a Result, run on the IO dispatcher.
 */
package com.obdezo.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class VersionService(
  private val api: VersionApi
) {
  suspend fun getVersion(): Result<Array<String>> {
    return withContext(Dispatchers.IO) {
      try {
        val response = api.getVersion()
        Result.success(response)
      } catch (e: Exception) {
        // Exceptions thrown by the call become a failure instead of reaching the caller.
        Result.failure(e)
      }
    }
  }
}
