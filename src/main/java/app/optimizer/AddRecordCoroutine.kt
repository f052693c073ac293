/*
 * Inserts a DexOptRecord through the booster DAO of the database that the given service provides.
 */
package app.optimizer

import com.oplus.appbooster.common.DexOptRecord
import com.oplus.appbooster.service.OptimizeService

internal suspend fun addRecordCoroutine(service: OptimizeService, record: DexOptRecord) {
    OptimizeService.getDatabase(service).getBoosterDao().insert(record)
}
