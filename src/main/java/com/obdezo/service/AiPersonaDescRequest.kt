/*
 * Carries a persona's identity, content and analysis settings as one upload body.
 */
package com.obdezo.service

data class AiPersonaDescRequest(
    val userId: String,
    val personaId: Long,
    val personaName: String,
    val personaContent: String,
    val analyzeFrom: Int,
    val analyzeTarget: String
)
