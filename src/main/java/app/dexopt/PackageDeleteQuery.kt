/*
 * Supplies the shared single-row delete; deleteByPackage binds the package name to its
 * placeholder.
 */
package app.dexopt

import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement

class PackageDeleteQuery(
    db: RoomDatabase
) : SharedSQLiteStatement(db) {
    override fun createQuery(): String {
        return "DELETE FROM dexopt_record WHERE package_name=?"
    }
}
