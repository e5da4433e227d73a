/*
 * Row type for t_config; one string value per key.
 */
package com.obdezo.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "t_config")
data class ConfigEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val ckey: String,
    val value: String
)
