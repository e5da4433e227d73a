/*
 * Wraps the persona upload so callers get true or false instead of a raw response or an exception.
 */
package com.obdezo.service

import android.util.Log

class AiProfileService(private val api: AiProfileApi) {

    suspend fun uploadAiPersonaDesc(
        userId: String,
        personaId: Long,
        personaName: String,
        personaContent: String,
        analyzeFrom: Int,
        analyzeTarget: String?
    ): Boolean {
        return try {
            val request = AiPersonaDescRequest(
                userId = userId,
                personaId = personaId,
                personaName = personaName,
                personaContent = personaContent,
                analyzeFrom = analyzeFrom,
                analyzeTarget = analyzeTarget ?: ""
            )
            val resp = api.uploadPersona(request)
            // Succeeds only on "OK" ignoring case and surrounding whitespace, so " ok\n" counts.
            resp.trim().uppercase() == "OK"
        } catch (e: Exception) {
            // Any exception thrown by the call is logged and turned into false.
            Log.e("AiProfileService", "uploadAiPersonaDesc error", e)
            false
        }
    }
}
