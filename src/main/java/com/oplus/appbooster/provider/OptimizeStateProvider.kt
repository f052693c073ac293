/*
 * Read-only content provider that answers one URI, optimizable/count, with a one-row cursor giving
 * how many adjusted packages still lack a dexopt record. A query first matches the URI and opens
 * the database. It then has DexOptCleaner reconcile the stored records against the current package
 * list, and only after that subtracts the record count from the package count. Writes are not
 * supported: insert returns null and delete and update return -1.
 */
package com.oplus.appbooster.provider

import android.app.usage.UsageStatsManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.util.Log
import com.oplus.appbooster.common.PackageManagerUtils
import com.oplus.appbooster.database.BoosterDatabase
import app.dexopt.DexOptCleaner
import kotlin.math.max

class OptimizeStateProvider : ContentProvider() {
    /**
     * Built on first use; any URI other than the single registered pattern maps to NO_MATCH.
     */
    private val uriMatcher: UriMatcher by lazy {
        UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(AUTHORITY, OPTIMIZABLE_COUNT, MATCH_CODE_OPTIMIZABLE_COUNT)
        }
    }

    /**
     * Lazy because requireContext throws until the provider is attached; it is first used in query
     * after context has been checked as non-null.
     */
    private val usageStatsManager: UsageStatsManager by lazy {
        requireContext().getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
    }

    override fun query(
        uri: Uri, projection: Array<String?>?, selection: String?,
        selectionArgs: Array<String?>?, sortOrder: String?,
    ): Cursor? {
        Log.i(TAG, "query: $uri, context=$context")

        // Unknown URIs yield a null cursor rather than an error.
        if (uriMatcher.match(uri) != MATCH_CODE_OPTIMIZABLE_COUNT) {
            return null
        }

        val context = context ?: return null
        val databaseInstance = BoosterDatabase.getInstance(context)
        val resultCursor = MatrixCursor(arrayOf(RESULT_KEY_OPTIMIZABLE_COUNT))

        // 清理多余的数据
        val packages = PackageManagerUtils.getAdjustedPackage(context)
        // Cleanup runs before counting, so the record count read below reflects whatever the
        // cleaner removed.
        DexOptCleaner.clearOptimizationPackages(
            packages.map { it.packageName }, databaseInstance.getBoosterDao()
                .getAllRecords(), databaseInstance, usageStatsManager
        )

        val packageCount = packages.size
        Log.d("DatabaseHelper", "getOptimizationAppCount: package count=$packageCount")
        val recordCount = databaseInstance.getBoosterDao().getRecordCount()
        Log.d("DatabaseHelper", "getOptimizationAppCount: record count=$recordCount")
        // Clamped at zero: 30 packages and 12 records give 18, while 5 packages and 8 records give
        // 0 rather than -3.
        val optimizableCount = max(packageCount - recordCount, 0)
        resultCursor.addRow(arrayOf(optimizableCount))

        return resultCursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String?>?): Int {
        return -1
    }

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?,
        selectionArgs: Array<String?>?,
    ): Int {
        return -1
    }

    /**
     * Only the count URI has a MIME type; every other URI returns null.
     */
    override fun getType(uri: Uri): String? {
        if (uriMatcher.match(uri) == MATCH_CODE_OPTIMIZABLE_COUNT) {
            return CONTENT_TYPE_OPTIMIZABLE_COUNT
        }
        return null
    }

    /**
     * Does no work here; the matcher and the usage stats service are created lazily on first
     * query.
     */
    override fun onCreate(): Boolean {
        return true
    }

    companion object {
        private const val AUTHORITY: String = "com.oplus.appbooster.optimize_state"

        // 表路径
        private const val OPTIMIZABLE_COUNT: String = "optimizable/count"
        /**
         * Returned by uriMatcher for the count path; query and getType compare against it.
         */
        private const val MATCH_CODE_OPTIMIZABLE_COUNT: Int = 1
        private const val CONTENT_TYPE_OPTIMIZABLE_COUNT: String =
            "vnd.oplus.cursor.item/vnd.oplus.appbooster.optimize_state"

        private const val TAG = "OptimizeStateProvider"

        /**
         * Name of the single column that clients read the count from.
         */
        private const val RESULT_KEY_OPTIMIZABLE_COUNT: String = "optimizable_count"
    }
}
