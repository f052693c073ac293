/*
 * Opens the database behind BoosterDatabase, which holds one table, dexopt_record, with one row
 * per package_name. createOpenHelper wraps a RoomOpenHelper delegate at schema version 1. That
 * delegate creates or drops the table and stores the identity hash in room_master_table. On open
 * it keeps the database and starts invalidation tracking before running any registered callbacks,
 * and it checks the live table against the expected columns. The DAO is built lazily and only
 * once, using double-checked locking on the database instance, and clearAllTables empties the
 * table but keeps its schema.
 */
package com.oplus.appbooster.database

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenHelper
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import app.dexopt.DexOptRecordDao
import app.dexopt.DexOptRecordDaoImpl
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet

class BoosterDatabase_Impl : BoosterDatabase() {
    /**
     * Volatile so that a DAO published inside the synchronized block of getBoosterDao is visible
     * to threads that read it on the unlocked fast path.
     */
    @Volatile
    private var dexOptRecordDao: DexOptRecordDao? = null

    /**
     * Only dexopt_record is observed, and there are no shadow tables or views, so both maps are
     * empty.
     */
    override fun createInvalidationTracker(): InvalidationTracker {
        val shadowTablesMap = HashMap<String, String>(0)
        val viewTables = HashMap<String, Set<String>>(0)
        return InvalidationTracker(this, shadowTablesMap, viewTables, "dexopt_record")
    }

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        // The two strings after the delegate are the identity and legacy hashes that
        // RoomOpenHelper compares with the stored ones to detect a changed schema.
        val openHelper = RoomOpenHelper(config, object : RoomOpenHelper.Delegate(1) {
            override fun createAllTables(db: SupportSQLiteDatabase) {
                // package_name is the primary key, so the table holds at most one record per
                // package.
                db.execSQL("CREATE TABLE IF NOT EXISTS `dexopt_record` (`package_name` TEXT NOT NULL, `dexopt_type` TEXT NOT NULL, `dexopt_result` INTEGER NOT NULL, `dexopt_spend_time` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`package_name`))")
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                // Row id 42 holds the identity hash, and INSERT OR REPLACE keeps exactly one such
                // row; it must equal the identity hash passed to RoomOpenHelper.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '05c872f6f31cf79a354b321eb5232648')")
            }

            override fun dropAllTables(db: SupportSQLiteDatabase) {
                db.execSQL("DROP TABLE IF EXISTS `dexopt_record`")
            }

            override fun onCreate(db: SupportSQLiteDatabase) {
                mCallbacks?.forEach {
                    it.onCreate(db)
                }
            }

            override fun onOpen(db: SupportSQLiteDatabase) {
                // mDatabase is set before the invalidation tracker is initialized, and the
                // callbacks run last, so they see a fully prepared database.
                mDatabase = db
                internalInitInvalidationTracker(db)
                mCallbacks?.forEach {
                    it.onOpen(db)
                }
            }

            override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult {
                val expectedColumns = HashMap<String, TableInfo.Column>(5)
                // Only package_name has primary key position 1; the other columns use 0 because
                // they are not part of the key. Every column is marked not null, matching the NOT
                // NULL in the CREATE statement.
                expectedColumns["package_name"] = TableInfo.Column("package_name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY)
                expectedColumns["dexopt_type"] = TableInfo.Column(
                    "dexopt_type",
                    "TEXT",
                    true,
                    0,
                    null,
                    TableInfo.CREATED_FROM_ENTITY
                )
                expectedColumns["dexopt_result"] = TableInfo.Column(
                    "dexopt_result",
                    "INTEGER",
                    true,
                    0,
                    null,
                    TableInfo.CREATED_FROM_ENTITY
                )
                expectedColumns["dexopt_spend_time"] = TableInfo.Column(
                    "dexopt_spend_time",
                    "INTEGER",
                    true,
                    0,
                    null,
                    TableInfo.CREATED_FROM_ENTITY
                )
                expectedColumns["timestamp"] = TableInfo.Column(
                    "timestamp",
                    "INTEGER",
                    true,
                    0,
                    null,
                    TableInfo.CREATED_FROM_ENTITY
                )
                val foreignKeys: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
                val indices: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(0)
                val infoDexoptRecord =
                    TableInfo("dexopt_record", expectedColumns, foreignKeys, indices)
                // The live table's columns, foreign keys and indices are read and compared. If,
                // say, timestamp were stored as TEXT, the comparison fails and the message shows
                // both the expected and the found layout.
                val existingDexoptRecord: TableInfo = TableInfo.read(db, "dexopt_record")
                if (!infoDexoptRecord.equals(existingDexoptRecord)) {
                    return RoomOpenHelper.ValidationResult(
                        false, "dexopt_record(com.oplus.appbooster.common.DexOptRecord).\n"
                            + " Expected:\n" + infoDexoptRecord + "\n"
                            + " Found:\n" + existingDexoptRecord
                    )
                }
                return RoomOpenHelper.ValidationResult(true, null)
            }
        }, "05c872f6f31cf79a354b321eb5232648", "4c5947e68a1183b98df878d9522e2644")
        val configuration = SupportSQLiteOpenHelper.Configuration.builder(config.context)
            .name(config.name)
            .callback(openHelper)
            .build()
        return config.sqliteOpenHelperFactory.create(configuration)
    }

    /**
     * assertNotMainThread throws on the main thread; DELETE removes the rows but leaves the table
     * and the master hash in place.
     */
    override fun clearAllTables() {
        super.assertNotMainThread()
        super.openHelper.writableDatabase.execSQL("DELETE FROM `dexopt_record`")
    }

    /**
     * No auto migrations are declared, so both lists are empty.
     */
    override fun getAutoMigrations(autoMigrationSpecsMap: Map<Class<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
        return ArrayList()
    }

    override fun getRequiredAutoMigrationSpecs(): Set<Class<out AutoMigrationSpec>> {
        return HashSet<Class<out AutoMigrationSpec>>();
    }

    /**
     * The DAO is registered with an empty list because it needs no type converters.
     */
    override fun getRequiredTypeConverters(): Map<Class<*>, List<Class<*>>> {
        val _typeConvertersMap = HashMap<Class<*>, List<Class<*>>>()
        _typeConvertersMap[DexOptRecordDao::class.java] = emptyList<Class<*>>()
        return _typeConvertersMap
    }

    /**
     * First check without the lock for speed, then re-check inside synchronized(this) so that two
     * threads that both saw null create only one DexOptRecordDaoImpl.
     */
    override fun getBoosterDao(): DexOptRecordDao {
        if (dexOptRecordDao != null) {
            return dexOptRecordDao!!
        } else {
            synchronized(this) {
                if (dexOptRecordDao == null) {
                    dexOptRecordDao = DexOptRecordDaoImpl(this)
                }
                return dexOptRecordDao!!
            }
        }
    }
}
