package app.dexopt

import c1.f_2
import com.oplus.appbooster.common.DexOptRecord
import util.executor.g_2
import util.executor.i_2

/**
 * Binds one DexOptRecord to the five placeholders. The positions 1–5 in d() must follow the column
 * order in b().
 */
class RecordInsertAdapter(
    database: i_2
) : g_2<DexOptRecord>(database) {
    override fun b(): String {
        return "INSERT OR REPLACE INTO `dexopt_record` (`package_name`,`dexopt_type`,`dexopt_result`,`dexopt_spend_time`,`timestamp`) VALUES (?,?,?,?,?)"
    }

    override fun d(
        statement: f_2,
        entity: DexOptRecord
    ) {
        if (entity.packageName == null) {
            statement.A(1)
        } else {
            statement.o(entity.packageName, 1)
        }
        if (entity.dexoptType == null) {
            statement.A(2)
        } else {
            statement.o(entity.dexoptType, 2)
        }
        // The Boolean is stored as 1 or 0, matching how the reader checks for nonzero.
        val tmp = if (entity.dexoptResult) 1 else 0
        statement.j(3, tmp.toLong())
        statement.j(4, entity.dexoptSpendTime)
        statement.j(5, entity.timestamp)
    }
}
