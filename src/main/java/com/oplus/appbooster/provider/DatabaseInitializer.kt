/*
 * Startup initializer that returns the BoosterDatabase singleton immediately, while
 * DatabaseInitializerCreate runs on the IO dispatcher; its dependency makes AppInitializer run
 * first.
 */
package com.oplus.appbooster.provider

import android.content.Context
import androidx.startup.Initializer
import com.oplus.appbooster.database.BoosterDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.provider.DatabaseInitializerCreate

class DatabaseInitializer : Initializer<BoosterDatabase> {

    override fun create(context: Context): BoosterDatabase {
        val db = BoosterDatabase.getInstance(context)
        // Launched and not awaited, so create returns before this work finishes.
        CoroutineScope(Dispatchers.IO).launch {
            DatabaseInitializerCreate(context, db).run()
        }
        return db
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return mutableListOf(AppInitializer::class.java)
    }
}
