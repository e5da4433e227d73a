/*
 * Row type for t_msg: one chat message with its text, owner user id, received flag and timestamp,
 * plus optional details of the AI persona that sent it.
 */
package com.obdezo.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(
    tableName = "t_msg"
)
/**
 * The persona fields have defaults, so a message can be built with no persona details.
 */
data class MessageEntity(
    @PrimaryKey @ColumnInfo(name = "msg_id") val msgId: Long,
    val msg: String,
    @ColumnInfo(name = "user_id") val userId: UUID,
    @ColumnInfo(name = "is_received") val isReceived: Boolean,
    val timestamp: Long,
    @ColumnInfo(name = "ai_name") val aiName: String = "",
    @ColumnInfo(name = "ai_persona_type") val aiPersonaType: Int = -1,
    @ColumnInfo(name = "ai_persona_id") val aiPersonaId: Long? = -1,
    @ColumnInfo(name = "ai_persona_tags") val aiPersonaTags: String? = null
)
