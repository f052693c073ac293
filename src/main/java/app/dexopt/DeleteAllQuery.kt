/*
 * Supplies the shared statement that empties dexopt_record, used by the DAO's deleteAll.
 */
package app.dexopt

import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement

class DeleteAllQuery(
    db: RoomDatabase
) : SharedSQLiteStatement(db) {
    override fun createQuery(): String {
        return "DELETE FROM dexopt_record"
    }
}
