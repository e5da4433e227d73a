/*
 * Queries on t_msg scoped to one user id. They cover offset paging, paging before or after a given
 * msg_id, keyword search, and deletion. They also move or drop rows when an anonymous user id is
 * replaced by a logged-in one.
 */
package com.obdezo.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.obdezo.db.entity.MessageEntity
import java.util.UUID

@Dao
interface MessageDao {
    /**
     * Newest first; for example, limit 20 with offset 40 returns the 41st to 60th newest messages.
     */
    @Query("SELECT * FROM t_msg WHERE user_id = :userId ORDER BY timestamp DESC LIMIT :limit OFFSET :offset")
    suspend fun fetchRecentMessages(userId: UUID, limit: Int, offset: Int): List<MessageEntity>

    /**
     * The cut-off compares msg_id, while the order uses timestamp, newest first.
     */
    @Query("SELECT * FROM t_msg WHERE user_id = :userId AND msg_id < :targetId ORDER BY timestamp DESC LIMIT :limit")
    suspend fun fetchFormerMessages(userId: UUID, targetId: Long, limit: Int): List<MessageEntity>

    /**
     * Results come oldest first, the reverse order of the other page queries.
     */
    @Query("SELECT * FROM t_msg WHERE user_id = :userId AND msg_id > :targetId ORDER BY timestamp ASC LIMIT :limit")
    suspend fun fetchLaterMessages(userId: UUID, targetId: Long, limit: Int): List<MessageEntity>

    /**
     * Returns a count, not a boolean; 0 means the user has no messages.
     */
    @Query("SELECT COUNT(1) FROM t_msg WHERE user_id = :userId")
    suspend fun hasMessages(userId: UUID): Int

    @Insert
    suspend fun insertMessage(msg: MessageEntity): Long

    @Query("DELETE FROM t_msg WHERE msg_id = :msgId")
    suspend fun deleteMessage(msgId: Long)

    /**
     * The keyword is used as the whole LIKE pattern, so any % or _ wildcards must already be in
     * it.
     */
    @Query("SELECT * FROM t_msg WHERE user_id = :userId AND msg LIKE :keyword ORDER BY timestamp DESC LIMIT :limit OFFSET :offset")
    suspend fun searchMessages(userId: UUID, keyword: String, limit: Int, offset: Int): List<MessageEntity>

    /**
     * Reassigns every anonymous message to the logged-in user, keeping msg_id and timestamp.
     */
    @Query("UPDATE t_msg SET user_id = :loggedInUserId WHERE user_id = :anonymousUserId")
    suspend fun mergeAnonymousMessages(anonymousUserId: UUID, loggedInUserId: UUID)

    @Query("DELETE FROM t_msg WHERE user_id = :anonymousUserId")
    suspend fun dropAnonymousMessages(anonymousUserId: UUID)
}
