/**
 * Stand-in for the app's module io.eltavan.logstore, which this source release lacks: the app
 * log kept in an SQLite table, written in batches by [DbLogger] and read back as text lines.
 */
package io.eltavan.logstore

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import java.time.Instant
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.concurrent.fixedRateTimer
import kmpcommon.log.Crumb
import kmpcommon.log.CrumbLogger
import kmpcommon.log.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A JDBC SQLite driver for the log file at [path]; ":memory:" keeps the log in memory. */
fun jvmLogDatabaseDriver(path: String): SqlDriver = JdbcSqliteDriver("jdbc:sqlite:$path")

class LogStore(private val driver: SqlDriver) {
    private class Line(val time: Long, val level: String, val logger: String, val message: String, val error: String?)

    private val pending = ConcurrentLinkedQueue<Line>()
    private val transacter = object : TransacterImpl(driver) {}
    private val lock = Any()

    init {
        // The first statement touches the file, so an unreadable database fails here.
        try {
            driver.execute(
                null,
                "CREATE TABLE IF NOT EXISTS log(id INTEGER PRIMARY KEY, time INTEGER NOT NULL, level TEXT NOT NULL, " +
                    "logger TEXT NOT NULL, message TEXT NOT NULL, error TEXT)",
                0,
            )
        } catch (e: Exception) {
            driver.close()
            throw e
        }
        fixedRateTimer("log-store", daemon = true, initialDelay = FLUSH_MS, period = FLUSH_MS) {
            runCatching { flushNow() }
        }
    }

    internal fun add(level: Logger.Level, logger: String, message: String, error: Throwable?) {
        pending.add(Line(System.currentTimeMillis(), level.name, logger, message, error?.stackTraceToString()))
    }

    /** Writes the buffered lines. */
    suspend fun flush() = withContext(Dispatchers.IO) { flushNow() }

    private fun flushNow() = synchronized(lock) {
        if (pending.isEmpty()) return@synchronized
        transacter.transaction {
            while (true) {
                val line = pending.poll() ?: break
                driver.execute(null, "INSERT INTO log(time, level, logger, message, error) VALUES (?, ?, ?, ?, ?)", 5) {
                    bindLong(0, line.time)
                    bindString(1, line.level)
                    bindString(2, line.logger)
                    bindString(3, line.message)
                    bindString(4, line.error)
                }
            }
            driver.execute(null, "DELETE FROM log WHERE id <= (SELECT MAX(id) FROM log) - ?", 1) { bindLong(0, MAX_LINES) }
        }
    }

    /** The last [limit] lines, oldest first, as "time LEVEL logger: message" plus any stack trace. */
    suspend fun lines(limit: Int = Int.MAX_VALUE): List<String> = withContext(Dispatchers.IO) {
        flushNow()
        driver.executeQuery(
            null,
            "SELECT time, level, logger, message, error FROM log ORDER BY id DESC LIMIT ?",
            { c ->
                val out = ArrayList<String>()
                while (c.next().value) {
                    val text = "${Instant.ofEpochMilli(c.getLong(0)!!)} ${c.getString(1)} ${c.getString(2)}: ${c.getString(3)}"
                    out.add(c.getString(4)?.let { "$text\n$it" } ?: text)
                }
                QueryResult.Value(out.asReversed())
            },
            1,
        ) { bindLong(0, limit.toLong()) }.value
    }

    private companion object {
        const val FLUSH_MS = 2000L
        const val MAX_LINES = 50_000L
    }
}

/** A logger writing to [store]. */
class DbLogger private constructor(private val store: LogStore, crumbs: List<Crumb>) : CrumbLogger(crumbs) {
    constructor(store: LogStore) : this(store, emptyList())

    override fun fork(crumbs: List<Crumb>): CrumbLogger = DbLogger(store, crumbs)

    override fun log(level: Logger.Level, message: String, error: Throwable?) = store.add(level, path, message, error)
}
