/*
 * Reads and writes string settings in t_config keyed by ckey. insertOrReplace looks up the row id
 * for a key, then updates that row or inserts a new one, so callers can write a key without
 * knowing whether it exists.
 */
package com.obdezo.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.obdezo.db.entity.ConfigEntity

@Dao
interface ConfigDao {

    /**
     * Returns null when the key has never been stored.
     */
    @Query("SELECT value FROM t_config WHERE ckey = :key")
    suspend fun getConfig(key: String): String?

    /**
     * 插入或替换配置
     */
    @Transaction
    suspend fun insertOrReplace(key: String, value: String) {
        // The id lookup and the write that follows run inside one transaction, so they see the
        // same table state.
        val existingId = getIdByKey(key)
        if (existingId != null) {
            // Passing the found id makes @Update overwrite that row, matched by primary key.
            update(ConfigEntity(id = existingId, ckey = key, value = value))
        } else {
            // id is left at its default of 0, so Room generates a new id.
            insert(ConfigEntity(ckey = key, value = value))
        }
    }

    /**
     * 插入新配置
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entity: ConfigEntity): Long

    /**
     * 更新配置
     */
    @Update
    suspend fun update(entity: ConfigEntity)

    @Query("SELECT id FROM t_config WHERE ckey = :key")
    suspend fun getIdByKey(key: String): Long?

}
