/** Small helpers over SQLDelight's driver for the SQLite-backed stand-ins of this module (bound parameters only). */
package io.eltavan.mediastore

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

internal fun SqlDriver.exec(sql: String, vararg args: Any?): Long = execute(null, sql, args.size) { bindAll(args) }.value

internal fun <T> SqlDriver.rows(sql: String, vararg args: Any?, map: (SqlCursor) -> T): List<T> =
    executeQuery(null, sql, { c ->
        val out = ArrayList<T>()
        while (c.next().value) out += map(c)
        QueryResult.Value(out)
    }, args.size) { bindAll(args) }.value

private fun SqlPreparedStatement.bindAll(args: Array<out Any?>) = args.forEachIndexed { i, a ->
    when (a) {
        null -> bindString(i, null)
        is Long -> bindLong(i, a)
        is Int -> bindLong(i, a.toLong())
        is Boolean -> bindLong(i, if (a) 1 else 0)
        is ByteArray -> bindBytes(i, a)
        else -> bindString(i, a.toString())
    }
}
