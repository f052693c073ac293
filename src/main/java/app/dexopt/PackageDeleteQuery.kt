package app.dexopt

import util.executor.i_2
import util.executor.m_2

/**
 * deleteByPackage binds its single ? at parameter 1.
 */
class PackageDeleteQuery(
    db: i_2
) : m_2(db) {
    override fun b(): String {
        return "DELETE FROM dexopt_record WHERE package_name=?"
    }
}
