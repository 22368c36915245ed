/*
 * Declares the local database over three entity tables at schema version 10 and gives callers one
 * shared instance per process through getDatabase. Callers reach stored rows only through the
 * three DAO accessors the instance exposes.
 */
package org.zentadex.talk24.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import org.zentadex.talk24.model.ChatMessage
import org.zentadex.talk24.model.JoinedRoom
import org.zentadex.talk24.model.SavedRoom

@Database(
    entities = [ChatMessage::class, JoinedRoom::class, SavedRoom::class], 
    version = 10, 
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun chatMessageDao(): ChatMessageDao
    abstract fun joinedRoomDao(): JoinedRoomDao
    abstract fun savedRoomDao(): SavedRoomDao

    companion object {
        /**
         * Volatile so a thread reading INSTANCE outside the lock sees a fully built instance, not
         * a partly published one.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // Checks again inside the lock, because another thread may have built the database
                // while this one waited; without it, two instances over the same file could exist.
                INSTANCE?.let { return it }
                // applicationContext is used so the process-wide singleton does not keep a
                // shorter-lived context such as an Activity alive.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "talk24_database"
                )
                // If a migration is missing, the local database is wiped and recreated.
                .fallbackToDestructiveMigration(true) 
                .build()
                
                INSTANCE = instance
                instance
            }
        }
    }
}
