/*
 * Writes a batch of records atomically. setTransactionSuccessful is reached only if insert
 * returns, and endTransaction in the finally block then commits or rolls back the whole batch, so
 * one failing record leaves none written.
 */
package app.dexopt

import com.oplus.appbooster.common.DexOptRecord
import java.util.concurrent.Callable

/**
 * Inserts all records in one transaction through the DAO's insert adapter (INSERT OR REPLACE).
 * insertAll hands it to CoroutinesRoom.execute.
 */
class InsertAllCallable(
    private val dao: DexOptRecordDaoImpl,
    private val records: List<DexOptRecord>
) : Callable<Unit> {
    override fun call() {
        dao.database.beginTransaction()
        try {
            dao.insertAdapter.insert(records)
            dao.database.setTransactionSuccessful()
        } finally {
            dao.database.endTransaction()
        }
    }
}
