/*
 * Row type for ai_persona: one named persona with a description, tied to a user id. It carries an
 * analyze_result flag and an analyze_from value that the queries use with user_id to find it.
 */
package com.obdezo.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(
    tableName = "ai_persona"
)
data class AiPersonaEntity(
    @PrimaryKey @ColumnInfo(name = "persona_id") val personaId: Long,
    @ColumnInfo(name = "persona_name") val personaName: String,
    @ColumnInfo(name = "persona_desc") val personaDesc: String,
    @ColumnInfo(name = "user_id") val userId: UUID,
    @ColumnInfo(name = "analyze_result") val analyzeResult: Boolean,
    @ColumnInfo(name = "analyze_from") val analyzeFrom: Int
)
