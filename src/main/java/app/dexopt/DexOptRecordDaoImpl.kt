package app.dexopt

import android.os.CancellationSignal
import com.oplus.appbooster.common.DexOptRecord
import util.executor.i_2
import util.executor.k_2
import java.util.concurrent.Callable

/**
 * Data access for dexopt_record. Non-suspend methods run on the caller's thread. Suspend methods
 * hand a Callable to q5.b_2.
 */
@Suppress("UNCHECKED_CAST")
class DexOptRecordDaoImpl(val database: i_2) : DexOptRecordDao {
    val insertAdapter = RecordInsertAdapter(database)

    /**
     * Returns 0 when the cursor has no row.
     */
    override fun getRecordCount(): Int {
        val _sql = "SELECT count(*) FROM dexopt_record"
        val _statement = k_2.c(_sql)
        database.b()
        val _cursor = a1.b_2.a(database, _statement)
        // The finally block closes the cursor and calls i() on the statement even if reading
        // throws.
        try {
            if (_cursor.moveToFirst()) {
                return _cursor.getInt(0)
            } else {
                return 0
            }
        } finally {
            _cursor.close()
            _statement.i()
        }
    }

    override fun getAllRecords(): ArrayList<DexOptRecord> {
        val _sql = "SELECT * FROM dexopt_record"
        val _statement = k_2.c(_sql)
        database.b()
        val _cursor = a1.b_2.a(database, _statement)
        try {
            // Column indexes are looked up by name once, before the loop, not for every row.
            val _cursorIndexOfPackageName = a1.a_2.a(_cursor, "package_name")
            val _cursorIndexOfDexoptType = a1.a_2.a(_cursor, "dexopt_type")
            val _cursorIndexOfDexoptResult =
                a1.a_2.a(_cursor, "dexopt_result")
            val _cursorIndexOfDexoptSpendTime =
                a1.a_2.a(_cursor, "dexopt_spend_time")
            val _cursorIndexOfTimestamp = a1.a_2.a(_cursor, "timestamp")
            // The list is pre-sized to the row count.
            val _result = ArrayList<DexOptRecord>(_cursor.count)
            while (_cursor.moveToNext()) {
                val _item: DexOptRecord
                // package_name and dexopt_type can be NULL in a row, and they are kept as null.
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
                // Any nonzero integer reads as true. RecordInsertAdapter writes 1 or 0.
                _tmpDexoptResult = _cursor.getInt(_cursorIndexOfDexoptResult) != 0
                val _tmpDexoptSpendTime: Long
                _tmpDexoptSpendTime = _cursor.getLong(_cursorIndexOfDexoptSpendTime)
                val _tmpTimestamp: Long
                _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp)
                _item = DexOptRecord(_tmpPackageName, _tmpDexoptType, _tmpDexoptResult, _tmpDexoptSpendTime, _tmpTimestamp)
                _result.add(_item)
            }
            return _result
        } finally {
            _cursor.close()
            _statement.i()
        }
    }

    /**
     * Returns the newest timestamp over all rows, or 0 when the cursor has no row.
     */
    override fun getLastTimestamp(): Long {
        val _sql = "SELECT MAX(timestamp) FROM dexopt_record;"
        val _statement = k_2.c(_sql)
        database.b()
        val _cursor = a1.b_2.a(database, _statement)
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
            _statement.i()
        }
    }
    override suspend fun insert(record: DexOptRecord) {
        // m() is reached only if the insert did not throw. j() runs in the finally block either
        // way.
        return q5.b_2.n(database, object: Callable<Unit> {
            override fun call() {
                database.a()
                database.a()
                val db = database.f().q()
                database.e.d(db)
                if (db.I()) {
                    db.m()
                } else {
                    db.d()
                }
                try {
                    // The adapter's c() runs in the inner finally even when binding or O() throws,
                    // before the outer finally runs.
                    val statement = insertAdapter.a()
                    try {
                        // Binding follows RecordInsertAdapter. Its INSERT OR REPLACE overwrites a
                        // conflicting row instead of failing.
                        insertAdapter.d(statement, record)
                        statement.O()
                    } finally {
                        insertAdapter.c(statement)
                    }
                    database.m()
                } finally {
                    database.j()
                }
            }
        })
    }

    override suspend fun insertAll(records: ArrayList<DexOptRecord>) {
        return q5.b_2.n(database, InsertAllCallable(this, records))
    }

    override suspend fun  deleteAll() {
        return q5.b_2.n(
            database,
            object: Callable<Unit> {
                public override fun call() {
                    // The statement is obtained before the transaction steps and is returned
                    // through c() in the outermost finally.
                    val statement = deleteAllAdapter.a()
                    try {
                        database.a()
                        database.a()
                        val db = database.f().q()
                        database.e.d(db)
                        if (db.I()) {
                            db.m()
                        } else {
                            db.d()
                        }
                        try {
                            statement.f()
                            database.m()
                        } finally {
                            database.j()
                        }
                    } finally {
                        deleteAllAdapter.c(statement)
                    }
                }
            })
    }

    override suspend fun fetchAllRecords(): List<DexOptRecord> {
        val _sql = "SELECT * FROM dexopt_record"
        val _statement = k_2.c(_sql)
        // A fresh CancellationSignal is created for each call and passed along with the Callable.
        val _cancellationSignal = CancellationSignal()
        return q5.b_2.m(database, _cancellationSignal, object: Callable<List<DexOptRecord>> {
            override fun call(): List<DexOptRecord> {
                val _cursor = a1.b_2.a(database, _statement)
                try {
                    val _cursorIndexOfPackageName = a1.a_2.a(_cursor, "package_name")
                    val _cursorIndexOfDexoptType = a1.a_2.a(_cursor, "dexopt_type")
                    val _cursorIndexOfDexoptResult =  a1.a_2.a(_cursor, "dexopt_result")
                    val _cursorIndexOfDexoptSpendTime = a1.a_2.a(_cursor, "dexopt_spend_time")
                    val _cursorIndexOfTimestamp = a1.a_2.a(_cursor, "timestamp")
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
                            DexOptRecord(_tmpPackageName, _tmpDexoptType, _tmpDexoptResult, _tmpDexoptSpendTime, _tmpTimestamp)
                        _result.add(_item)
                    }
                    return _result
                } finally {
                    _cursor.close()
                    _statement.i()
                }
            }
        })
    }

    override suspend fun deleteByPackage(packageName: String) {
        return q5.b_2.n(
            database,
            object: Callable<Unit> {
                public override fun call() {
                    // The name binds to the only ? in PackageDeleteQuery.
                    val _stmt = deleteByPackageAdapter.a()
                    if (packageName == null) {
                        _stmt.A(1)
                    } else {
                        _stmt.o(packageName, 1)
                    }
                    try {
                        database.a()
                        database.a()
                        val db = database.f().q()
                        database.e.d(db)
                        if (db.I()) {
                            db.m()
                        } else {
                            db.d()
                        }
                        try {
                            _stmt.f()
                            database.m()
                        } finally {
                            database.j()
                        }
                    } finally {
                        deleteByPackageAdapter.c(_stmt)
                    }
                }
            })
    }

    /**
     * Property initializers run during construction, so these are set before any method uses them,
     * even though they are declared below.
     */
    val deleteByPackageAdapter: PackageDeleteQuery =
         PackageDeleteQuery(database)
    val deleteAllAdapter: DeleteAllQuery =
        DeleteAllQuery(database)

    override suspend fun getPackageNames(): List<String> {
        val _sql = "SELECT package_name FROM dexopt_record"
        val _statement = k_2.c(_sql)
        val _cancellationSignal = CancellationSignal()
        return q5.b_2.m(database, _cancellationSignal, PackageNameQuery(this, _statement))
    }

    /**
     * This is not suspend, so it blocks the caller. filterPendingPackages reaches it through
     * clearOptimizationPackages.
     */
    override fun deletePackages(packageNames: Set<String>) {
        database.b()
        val stringBuilder =
            StringBuilder("DELETE FROM dexopt_record WHERE package_name IN (")
        val argCount = packageNames.size
        // Adds one placeholder per name. Example: 3 names give "IN (?,?,?)".
        for (i in 0 until argCount) {
            stringBuilder.append("?")
            if (i < argCount - 1) {
                stringBuilder.append(",")
            }
        }
        stringBuilder.append(")")
        val _sql = stringBuilder.toString()

        database.a()
        database.b()
        val _stmt = database.f().q().g(_sql)

        // SQLite parameters are 1-based. Names bind in set iteration order, one per placeholder.
        var _argIndex = 1
        for (packageName in packageNames) {
            if (packageName == null) {
                _stmt.A(_argIndex)
            } else {
                _stmt.o(packageName, _argIndex)
            }
            _argIndex++
        }

        // This uses the same transaction pattern as insert: m() runs only after f() succeeds, and
        // j() always runs.
        database.a()
        database.a()
        val db: c1.b_2 = database.f().q()
        database.e.d(db)
        if (db.I()) {
            db.m()
        } else {
            db.d()
        }
        try {
            _stmt.f()
            database.m()
        } finally {
            database.j()
        }
    }

    /**
     * Unlike getRecordCount, this returns null instead of 0 when there is no row or the value is
     * NULL.
     */
    override suspend fun fetchRecordCount(): Int? {
        val _sql = "SELECT count(*) FROM dexopt_record"
        val _statement = k_2.c(_sql)
        val _cancellationSignal = CancellationSignal()
        return q5.b_2.m(database, _cancellationSignal, object: Callable<Int?> {
            public override fun call(): Int? {
                val _cursor = a1.b_2.a(database, _statement)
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
                    _statement.i()
                }
            }
        })
    }

}
