/*
 * Runs the given statement on the DAO's database, without cursor copying or a cancellation signal,
 * and collects column 0 of each row as a string in cursor order. The list is presized to the row
 * count, and the finally block closes the cursor and releases the statement even when reading
 * fails.
 */
package app.dexopt

import androidx.room.RoomSQLiteQuery
import androidx.room.util.query
import java.util.concurrent.Callable

/**
 * Reads the single package_name column of every row. getPackageNames hands it to
 * CoroutinesRoom.execute; the cursor is closed and the query released when done.
 */
class PackageNameQuery(
    private val dao: DexOptRecordDaoImpl,
    private val statement: RoomSQLiteQuery
) : Callable<List<String>> {
    override fun call(): List<String> {
        val cursor = query(dao.database, statement, false, null)
        try {
            val result = ArrayList<String>(cursor.count)
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0))
            }
            return result
        } finally {
            cursor.close()
            statement.release()
        }
    }
}
