/*
 * Derives record status from the result flag and spend time; a record with result false and time 0
 * counts as neither optimized nor not optimized.
 */
package com.oplus.appbooster.common.ext

import com.oplus.appbooster.common.AppConstants
import com.oplus.appbooster.common.DexOptRecord

val DexOptRecord.isNotOptimized: Boolean
    get() = !dexoptResult && dexoptSpendTime < 0L

val DexOptRecord.isOptimized: Boolean
    get() = dexoptResult && dexoptSpendTime > 0L

val DexOptRecord.isTenMinutesAgo: Boolean
    get() = (System.currentTimeMillis() - timestamp) > AppConstants.INSTANCE.expirationTime
