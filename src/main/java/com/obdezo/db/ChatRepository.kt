/*
 * Wraps the Room DAOs in suspend functions for chat messages, AI personas and key-value config,
 * all served by one AppDatabase. Most methods pass straight through. The few that add logic map
 * missing DAO results to defaults, such as -1 for a persona ID or false for an analysis result.
 * saveOrUpdatePersona accepts that -1 back to mean a new persona. Message queries are scoped by
 * user UUID, and the merge and drop methods move or remove the data held under an anonymous device
 * ID.
 */
package com.obdezo.db

import com.obdezo.db.entity.AiPersonaEntity
import com.obdezo.db.entity.MessageEntity
import java.util.UUID

class ChatRepository(
    private val db: AppDatabase
) {

    // Messages
    suspend fun insertMessage(msg: MessageEntity): MessageEntity {
        // The DAO returns the row ID, and a copy of msg carrying that ID is returned while the
        // caller's object keeps its old msgId.
        val id = db.messageDao().insertMessage(msg)
        // 返回带有真实 ID 的实体
        return msg.copy(msgId = id)
    }

    suspend fun fetchRecentMessages(userId: UUID, limit: Int, offset: Int) =
        db.messageDao().fetchRecentMessages(userId, limit, offset)

    /**
     * The DAO takes targetMsgId before limit, the reverse of this method's parameter order;
     * fetchLaterMessages does the same.
     */
    suspend fun fetchFormerMessages(userId: UUID, limit: Int, targetMsgId: Long) =
        db.messageDao().fetchFormerMessages(userId, targetMsgId, limit)

    suspend fun fetchLaterMessages(userId: UUID, limit: Int, targetMsgId: Long) =
        db.messageDao().fetchLaterMessages(userId, targetMsgId, limit)

    /** Messages that contain the keyword anywhere. */
    suspend fun searchMessages(userId: UUID, keyword: String, limit: Int, offset: Int) =
        db.messageDao().searchMessages(userId, "%$keyword%", limit, offset)

    suspend fun deleteMessage(msgId: Long) {
        db.messageDao().deleteMessage(msgId)
    }

    /**
     * 匿名数据迁移
     * 将当前匿名设备 ID 的数据全部转换为指定登录用户的所有数据
     * 
     * @param anonymousUserId 当前匿名设备 ID
     * @param loggedInUserId 登录后的用户 ID
     */
    suspend fun mergeAnonymousMessages(anonymousUserId: UUID, loggedInUserId: UUID) {
        db.messageDao().mergeAnonymousMessages(anonymousUserId, loggedInUserId)
    }

    /**
     * 直接删除所有匿名数据
     * 
     * @param anonymousUserId 当前匿名设备 ID
     */
    suspend fun dropAnonymousMessages(anonymousUserId: UUID) {
        db.messageDao().dropAnonymousMessages(anonymousUserId)
    }

    /**
     * 检查用户是否存在聊天记录
     * @param userId 用户 ID
     * @return true 如果存在记录，false 否则
     */
    suspend fun hasMessages(userId: UUID): Boolean {
        // The DAO returns a count, so any value above zero means at least one message exists.
        return db.messageDao().hasMessages(userId) > 0
    }

    // 保存/更新 persona
    suspend fun saveOrUpdatePersona(
        personaId: Long?,
        personaName: String,
        personaDesc: String,
        userId: UUID,
        analyzeFrom: Int
    ): Long {
        // A null or -1 ID gets a fresh ID from the current time in milliseconds, for example
        // 1700000000000. Any other ID is reused for the save. The ID used is returned either way.
        val id = personaId?.takeIf { it != -1L } ?: System.currentTimeMillis()
        val entity = AiPersonaEntity(
            id,
            personaName,
            personaDesc,
            userId,
            false,
            analyzeFrom
        )
        db.aiPersonaDao().saveOrUpdatePersona(entity)
        return id
    }

    suspend fun getPersona(userId: UUID, analyzeFrom: Int) =
        db.aiPersonaDao().getPersona(userId, analyzeFrom)

    /**
     * Returns -1 when no persona matches, which is the same value saveOrUpdatePersona treats as a
     * new persona.
     */
    suspend fun getPersonaId(userId: UUID, analyzeFrom: Int): Long =
        db.aiPersonaDao().getPersonaId(userId, analyzeFrom) ?: -1L

    suspend fun updateAnalyzeResult(personaId: Long, result: Boolean) {
        db.aiPersonaDao().updateAnalyzeResult(personaId, result)
    }

    /**
     * A missing persona or null stored result both read as false.
     */
    suspend fun getAnalyzeResult(personaId: Long): Boolean =
        db.aiPersonaDao().getAnalyzeResult(personaId) ?: false

    suspend fun insertConfig(key:String, value: String) {
        db.configDao().insertOrReplace(key, value)
    }

    suspend fun getConfig(key:String) =
        db.configDao().getConfig(key)
}
