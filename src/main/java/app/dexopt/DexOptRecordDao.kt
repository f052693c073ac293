/*
 * Declares the record store's queries: blocking reads of a row count, every row and a Long
 * timestamp, suspend inserts, deletes and reads, and one blocking delete for a set of packages.
 * fetchRecordCount may yield null, unlike getRecordCount.
 */
package app.dexopt

import com.oplus.appbooster.common.DexOptRecord

/**
 * Data access for dexopt_record, implemented by DexOptRecordDaoImpl. Non-suspend methods run on the
 * caller's thread (not the main thread); suspend methods run through CoroutinesRoom.
 */
interface DexOptRecordDao {
    fun getRecordCount(): Int

    fun getAllRecords(): ArrayList<DexOptRecord>

    fun getLastTimestamp(): Long

    suspend fun insert(record: DexOptRecord)

    suspend fun insertAll(records: List<DexOptRecord>)

    suspend fun deleteAll()

    suspend fun fetchAllRecords(): List<DexOptRecord>

    suspend fun deleteByPackage(packageName: String)

    suspend fun getPackageNames(): List<String>

    fun deletePackages(packageNames: Set<String>)

    suspend fun fetchRecordCount(): Int?
}
