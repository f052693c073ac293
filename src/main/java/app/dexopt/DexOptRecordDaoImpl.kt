/*
 * Reads and writes dexopt_record through Room. The cursor reads take a pooled RoomSQLiteQuery,
 * find columns by name, build results row by row, and close the cursor and release the query in a
 * finally block. Writes use the insert adapter, one of two shared delete statements, or a
 * statement compiled per call in deletePackages. Each write sits between beginTransaction and
 * endTransaction, and setTransactionSuccessful is reached only after the statement ran, so an
 * exception leaves the table unchanged. Shared statements are released after each use so the next
 * caller can take them.
 */
package app.dexopt

import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import com.oplus.appbooster.common.DexOptRecord
import java.util.concurrent.Callable

/**
 * Data access for dexopt_record. Non-suspend methods run on the caller's thread. Suspend methods
 * hand a Callable to CoroutinesRoom.execute.
 */
@Suppress("UNCHECKED_CAST")
class DexOptRecordDaoImpl(val database: RoomDatabase) : DexOptRecordDao {
    /**
     * Shared insert statement used by insert: acquire() hands it out, bind fills it, and release()
     * returns it.
     */
    val insertAdapter = RecordInsertAdapter(database)

    /**
     * count(*) always returns one row, so the 0 branch applies only if the cursor yields no row at
     * all.
     */
    override fun getRecordCount(): Int {
        val _sql = "SELECT count(*) FROM dexopt_record"
        val _statement = RoomSQLiteQuery.acquire(_sql, 0)
        // Throws when this blocking call is made while a suspending Room transaction is open.
        database.assertNotSuspendingTransaction()
        val _cursor = query(database, _statement, false, null)
        // The finally block closes the cursor and releases the statement even if reading
        // throws.
        try {
            if (_cursor.moveToFirst()) {
                return _cursor.getInt(0)
            } else {
                return 0
            }
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

    /**
     * The list is presized to the cursor's row count. Columns are looked up by name, so their
     * order in SELECT * does not matter, and a missing column throws before any row is read.
     */
    override fun getAllRecords(): ArrayList<DexOptRecord> {
        val _sql = "SELECT * FROM dexopt_record"
        val _statement = RoomSQLiteQuery.acquire(_sql, 0)
        database.assertNotSuspendingTransaction()
        val _cursor = query(database, _statement, false, null)
        try {
            val _cursorIndexOfPackageName = getColumnIndexOrThrow(_cursor, "package_name")
            val _cursorIndexOfDexoptType = getColumnIndexOrThrow(_cursor, "dexopt_type")
            val _cursorIndexOfDexoptResult =
                getColumnIndexOrThrow(_cursor, "dexopt_result")
            val _cursorIndexOfDexoptSpendTime =
                getColumnIndexOrThrow(_cursor, "dexopt_spend_time")
            val _cursorIndexOfTimestamp = getColumnIndexOrThrow(_cursor, "timestamp")
            val _result = ArrayList<DexOptRecord>(_cursor.count)
            while (_cursor.moveToNext()) {
                val _item: DexOptRecord
                // The schema declares package_name and dexopt_type NOT NULL, so the null branches are
                // never taken and the values are passed on as non-null.
                val _tmpPackageName: String?
                if (_cursor.isNull(_cursorIndexOfPackageName)) {
                    _tmpPackageName = null
                } else {
                    _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName)
                }
                val _tmpDexoptType: String?
                if (_cursor.isNull(_cursorIndexOfDexoptType)) {
                    _tmpDexoptType = null
                } else {
                    _tmpDexoptType = _cursor.getString(_cursorIndexOfDexoptType)
                }
                val _tmpDexoptResult: Boolean
                // dexopt_result is stored as an integer, and any nonzero value maps to true, which
                // matches the 1 or 0 the insert adapter writes.
                _tmpDexoptResult = _cursor.getInt(_cursorIndexOfDexoptResult) != 0
                val _tmpDexoptSpendTime: Long
                _tmpDexoptSpendTime = _cursor.getLong(_cursorIndexOfDexoptSpendTime)
                val _tmpTimestamp: Long
                _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp)
                _item = DexOptRecord(_tmpPackageName!!, _tmpDexoptType!!, _tmpDexoptResult, _tmpDexoptSpendTime, _tmpTimestamp)
                _result.add(_item)
            }
            return _result
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

    /**
     * MAX over an empty table still returns one row holding NULL, so for an empty table the value
     * comes from getLong on that NULL rather than from the else branch. DexOptCleaner compares
     * this value with the current time.
     */
    override fun getLastTimestamp(): Long {
        val _sql = "SELECT MAX(timestamp) FROM dexopt_record;"
        val _statement = RoomSQLiteQuery.acquire(_sql, 0)
        database.assertNotSuspendingTransaction()
        val _cursor = query(database, _statement, false, null)
        try {
            val _result: Long
            if (_cursor.moveToFirst()) {
                _result = _cursor.getLong(0)
            } else {
                _result = 0
            }
            return _result
        } finally {
            _cursor.close()
            _statement.release()
        }
    }
    /**
     * Passing true to CoroutinesRoom.execute runs the callable on Room's transaction dispatcher.
     * Because the adapter's SQL is INSERT OR REPLACE, a conflicting row is overwritten rather than
     * causing a failure.
     */
    override suspend fun insert(record: DexOptRecord) {
        // setTransactionSuccessful() is reached only if the insert did not throw. endTransaction()
        // runs in the finally block either way.
        return CoroutinesRoom.execute(database, true, object: Callable<Unit> {
            override fun call() {
                database.beginTransaction()
                try {
                    // The adapter's release() runs in the inner finally even when binding or executeInsert() throws,
                    // before the outer finally runs.
                    val statement = insertAdapter.acquire()
                    try {
                        insertAdapter.bind(statement, record)
                        statement.executeInsert()
                    } finally {
                        insertAdapter.release(statement)
                    }
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
            }
        })
    }

    override suspend fun insertAll(records: List<DexOptRecord>) {
        // The write is carried out by InsertAllCallable, which is given this DAO and the list.
        return CoroutinesRoom.execute(database, true, InsertAllCallable(this, records))
    }

    /**
     * Empties the table in one transaction. If the delete throws, setTransactionSuccessful is
     * skipped and the rows stay.
     */
    override suspend fun  deleteAll() {
        return CoroutinesRoom.execute(
            database, true,
            object: Callable<Unit> {
                public override fun call() {
                    // The statement is obtained before the transaction steps and is returned
                    // through release() in the outermost finally.
                    val statement = deleteAllStatement.acquire()
                    try {
                        database.beginTransaction()
                        try {
                            statement.executeUpdateDelete()
                            database.setTransactionSuccessful()
                        } finally {
                            database.endTransaction()
                        }
                    } finally {
                        deleteAllStatement.release(statement)
                    }
                }
            })
    }

    /**
     * Suspending form of getAllRecords that runs on Room's query dispatcher rather than on the
     * caller's thread. The query is acquired here and released inside the callable after reading,
     * so each pooled query serves one call.
     */
    override suspend fun fetchAllRecords(): List<DexOptRecord> {
        val _sql = "SELECT * FROM dexopt_record"
        val _statement = RoomSQLiteQuery.acquire(_sql, 0)
        val _cancellationSignal = CancellationSignal()
        return CoroutinesRoom.execute(database, false, _cancellationSignal, object: Callable<List<DexOptRecord>> {
            override fun call(): List<DexOptRecord> {
                val _cursor = query(database, _statement, false, null)
                try {
                    val _cursorIndexOfPackageName = getColumnIndexOrThrow(_cursor, "package_name")
                    val _cursorIndexOfDexoptType = getColumnIndexOrThrow(_cursor, "dexopt_type")
                    val _cursorIndexOfDexoptResult =  getColumnIndexOrThrow(_cursor, "dexopt_result")
                    val _cursorIndexOfDexoptSpendTime = getColumnIndexOrThrow(_cursor, "dexopt_spend_time")
                    val _cursorIndexOfTimestamp = getColumnIndexOrThrow(_cursor, "timestamp")
                    val _result = ArrayList<DexOptRecord>(_cursor.count)
                    while (_cursor.moveToNext()) {
                        val _item: DexOptRecord
                        val _tmpPackageName: String?
                        if (_cursor.isNull(_cursorIndexOfPackageName)) {
                            _tmpPackageName = null
                        } else {
                            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName)
                        }
                        val _tmpDexoptType: String?
                        if (_cursor.isNull(_cursorIndexOfDexoptType)) {
                            _tmpDexoptType = null
                        } else {
                            _tmpDexoptType = _cursor.getString(_cursorIndexOfDexoptType)
                        }
                        val _tmpDexoptResult: Boolean
                        val _tmp: Int
                        _tmp = _cursor.getInt(_cursorIndexOfDexoptResult)
                        _tmpDexoptResult = _tmp != 0
                        val _tmpDexoptSpendTime: Long
                        _tmpDexoptSpendTime = _cursor.getLong(_cursorIndexOfDexoptSpendTime)
                        val _tmpTimestamp: Long
                        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp)
                        _item =
                            DexOptRecord(_tmpPackageName!!, _tmpDexoptType!!, _tmpDexoptResult, _tmpDexoptSpendTime, _tmpTimestamp)
                        _result.add(_item)
                    }
                    return _result
                } finally {
                    _cursor.close()
                    _statement.release()
                }
            }
        })
    }

    /**
     * Removes the row for one package in its own transaction. The name is bound to placeholder 1
     * of PackageDeleteQuery's SQL before the transaction begins. The shared statement is released
     * in the outer finally, even if the delete throws.
     */
    override suspend fun deleteByPackage(packageName: String) {
        return CoroutinesRoom.execute(
            database, true,
            object: Callable<Unit> {
                public override fun call() {
                    val _stmt = deleteByPackageStatement.acquire()
                    if (packageName == null) {
                        _stmt.bindNull(1)
                    } else {
                        _stmt.bindString(1, packageName)
                    }
                    try {
                        database.beginTransaction()
                        try {
                            _stmt.executeUpdateDelete()
                            database.setTransactionSuccessful()
                        } finally {
                            database.endTransaction()
                        }
                    } finally {
                        deleteByPackageStatement.release(_stmt)
                    }
                }
            })
    }

    /**
     * Both shared statements are built along with the DAO, so they exist before any method runs.
     * Each is reused across calls while not held by another caller.
     */
    val deleteByPackageStatement: PackageDeleteQuery =
         PackageDeleteQuery(database)
    val deleteAllStatement: DeleteAllQuery =
        DeleteAllQuery(database)

    /**
     * Only package_name is selected. The pooled query is handed to PackageNameQuery together with
     * this DAO, and this method does not release it itself.
     */
    override suspend fun getPackageNames(): List<String> {
        val _sql = "SELECT package_name FROM dexopt_record"
        val _statement = RoomSQLiteQuery.acquire(_sql, 0)
        val _cancellationSignal = CancellationSignal()
        return CoroutinesRoom.execute(database, false, _cancellationSignal, PackageNameQuery(this, _statement))
    }

    /**
     * Blocking bulk delete called by DexOptCleaner. One placeholder is emitted per name, so a set
     * of three yields IN (?,?,?), and the names are bound from index 1 in the set's iteration
     * order.
     */
    override fun deletePackages(packageNames: Set<String>) {
        database.assertNotSuspendingTransaction()
        val stringBuilder =
            StringBuilder("DELETE FROM dexopt_record WHERE package_name IN (")
        val argCount = packageNames.size
        for (i in 0 until argCount) {
            stringBuilder.append("?")
            if (i < argCount - 1) {
                stringBuilder.append(",")
            }
        }
        stringBuilder.append(")")
        val _sql = stringBuilder.toString()

        // Compiled anew on each call, because the number of placeholders depends on the size of
        // the set.
        val _stmt = database.compileStatement(_sql)

        var _argIndex = 1
        for (packageName in packageNames) {
            if (packageName == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindString(_argIndex, packageName)
            }
            _argIndex++
        }

        // This uses the same transaction pattern as insert: setTransactionSuccessful() runs only after
        // executeUpdateDelete() succeeds, and endTransaction() always runs.
        database.beginTransaction()
        try {
            _stmt.executeUpdateDelete()
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Suspending count that returns null if the cursor has no row or the value is NULL, and the
     * row count otherwise.
     */
    override suspend fun fetchRecordCount(): Int? {
        val _sql = "SELECT count(*) FROM dexopt_record"
        val _statement = RoomSQLiteQuery.acquire(_sql, 0)
        val _cancellationSignal = CancellationSignal()
        return CoroutinesRoom.execute(database, false, _cancellationSignal, object: Callable<Int?> {
            public override fun call(): Int? {
                val _cursor = query(database, _statement, false, null)
                try {
                    val _result: Int?
                    if (_cursor.moveToFirst()) {
                        if (_cursor.isNull(0)) {
                            _result = null
                        } else {
                            _result = _cursor.getInt(0)
                        }
                    } else {
                        _result = null
                    }
                    return _result
                } finally {
                    _cursor.close()
                    _statement.release()
                }
            }
        })
    }

}
