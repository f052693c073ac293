package app.dexopt

import util.executor.i_2
import util.executor.m_2

/**
 * Deletes every row. deleteAll uses it without binding any parameters.
 */
class DeleteAllQuery(
    db: i_2
) : m_2(db) {
    override fun b(): String {
        return "DELETE FROM dexopt_record"
    }
}
