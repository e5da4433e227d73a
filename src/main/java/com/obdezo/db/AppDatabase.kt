/*
 * Defines the Room database that holds messages, AI personas and config entries, and hands out one
 * shared instance through getInstance. Room generates the body of each abstract DAO accessor.
 */
package com.obdezo.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.obdezo.db.dao.AiPersonaDao
import com.obdezo.db.dao.ConfigDao
import com.obdezo.db.dao.MessageDao
import com.obdezo.db.entity.AiPersonaEntity
import com.obdezo.db.entity.ConfigEntity
import com.obdezo.db.entity.MessageEntity

@Database(
    entities = [MessageEntity::class, AiPersonaEntity::class, ConfigEntity::class],
    version = 5,
    exportSchema = false
)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun messageDao(): MessageDao
    abstract fun aiPersonaDao(): AiPersonaDao
    abstract fun configDao(): ConfigDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            // Uses double-checked locking. The volatile read skips the lock once the database
            // exists, and the second check inside synchronized stops two threads from each
            // building one. Using the application context keeps the instance from holding an
            // Activity.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "asst.db"
                )
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}
