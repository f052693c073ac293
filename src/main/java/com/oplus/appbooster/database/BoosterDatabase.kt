/*
 * Room database holding the single DexOptRecord table at schema version 1, created at most once
 * per process through SingletonHolder; callers reach the DAO through that shared instance.
 */
package com.oplus.appbooster.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.oplus.appbooster.common.DexOptRecord
import com.oplus.appbooster.common.SingletonHolder
import app.dexopt.DexOptRecordDao

@Database(
    entities = [DexOptRecord::class],
    version = 1,
    exportSchema = false
)
abstract class BoosterDatabase : RoomDatabase() {

    /**
     * The application context is used so that the long-lived database does not keep whichever
     * Context was passed first alive.
     */
    companion object DatabaseHolder : SingletonHolder<BoosterDatabase, Context>({ context ->
        Room.databaseBuilder(
            context.applicationContext,
            BoosterDatabase::class.java,
            "appbooster.db"
        ).build()
    })

    abstract fun getBoosterDao(): DexOptRecordDao
}
