/*
 * Supplies Room's reusable insert statement for dexopt_record and fills it from one DexOptRecord.
 * The base adapter compiles createQuery() for the statement. The DAO's insert acquires the
 * statement, calls bind, executes it and then releases it.
 */
package app.dexopt

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement
import com.oplus.appbooster.common.DexOptRecord

/**
 * Binds one DexOptRecord to the five placeholders. The positions 1–5 in bind() must follow the column
 * order in createQuery().
 */
class RecordInsertAdapter(
    database: RoomDatabase
) : EntityInsertionAdapter<DexOptRecord>(database) {
    /**
     * Because of OR REPLACE, a row that conflicts on a unique constraint is deleted and this
     * record is stored in its place.
     */
    override fun createQuery(): String {
        return "INSERT OR REPLACE INTO `dexopt_record` (`package_name`,`dexopt_type`,`dexopt_result`,`dexopt_spend_time`,`timestamp`) VALUES (?,?,?,?,?)"
    }

    public override fun bind(
        statement: SupportSQLiteStatement,
        entity: DexOptRecord
    ) {
        if (entity.packageName == null) {
            statement.bindNull(1)
        } else {
            statement.bindString(1, entity.packageName)
        }
        if (entity.dexoptType == null) {
            statement.bindNull(2)
        } else {
            statement.bindString(2, entity.dexoptType)
        }
        // Booleans are stored as 1 or 0, and the DAO reads any nonzero value back as true.
        val tmp = if (entity.dexoptResult) 1 else 0
        statement.bindLong(3, tmp.toLong())
        statement.bindLong(4, entity.dexoptSpendTime)
        statement.bindLong(5, entity.timestamp)
    }
}
