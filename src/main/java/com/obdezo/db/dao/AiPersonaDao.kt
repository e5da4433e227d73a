/*
 * Room data access for the ai_persona table. Callers find a persona by user id together with
 * analyze_from, then read or change its analyze_result flag by persona id.
 */
package com.obdezo.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.obdezo.db.entity.AiPersonaEntity
import java.util.UUID

@Dao
interface AiPersonaDao {
    /**
     * REPLACE means a persona with an existing persona_id overwrites the stored row rather than
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveOrUpdatePersona(persona: AiPersonaEntity)

    /**
     * Returns null when the user has no persona for that analyze_from value.
     */
    @Query("SELECT persona_id FROM ai_persona WHERE user_id = :userId AND analyze_from = :analyzeFrom")
    suspend fun getPersonaId(userId: UUID, analyzeFrom: Int): Long?

    @Query("SELECT * FROM ai_persona WHERE user_id = :userId AND analyze_from = :analyzeFrom")
    suspend fun getPersona(userId: UUID, analyzeFrom: Int): AiPersonaEntity?

    @Query("SELECT analyze_result FROM ai_persona WHERE persona_id = :personaId")
    suspend fun getAnalyzeResult(personaId: Long): Boolean?

    @Query("UPDATE ai_persona SET analyze_result = :result WHERE persona_id = :personaId")
    suspend fun updateAnalyzeResult(personaId: Long, result: Boolean)
}
