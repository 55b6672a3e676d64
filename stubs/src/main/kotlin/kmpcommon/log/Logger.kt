/**
 * Stand-in for the app's module kmpcommon.log, which this source release lacks: a small logger
 * interface, a tee over several loggers and a base class for loggers named by a path of crumbs.
 */
package kmpcommon.log

interface Logger {
    enum class Level { DEBUG, INFO, WARN, ERROR }

    fun log(level: Level, message: String, error: Throwable? = null)

    fun fork(name: String): Logger

    fun fork(name: String, fields: Map<String, String>): Logger

    /** Logs at ERROR; the real module also reports the error to crash reporting. */
    fun captureError(error: Throwable, message: String? = null) =
        log(Level.ERROR, message ?: error.message ?: error.javaClass.name, error)

    fun debug(message: String) = log(Level.DEBUG, message)

    fun d(message: String) = debug(message)
}

/** Writes every line to each of [loggers]. */
class TeeLogger(private vararg val loggers: Logger) : Logger {
    override fun log(level: Logger.Level, message: String, error: Throwable?) =
        loggers.forEach { it.log(level, message, error) }

    override fun fork(name: String): Logger = TeeLogger(*Array(loggers.size) { loggers[it].fork(name) })

    override fun fork(name: String, fields: Map<String, String>): Logger =
        TeeLogger(*Array(loggers.size) { loggers[it].fork(name, fields) })

    override fun captureError(error: Throwable, message: String?) = loggers.forEach { it.captureError(error, message) }
}

/** One step of a logger's path, with optional fields. */
data class Crumb(val name: String, val fields: Map<String, String> = emptyMap()) {
    override fun toString(): String =
        if (fields.isEmpty()) name else fields.entries.joinToString(",", "$name{", "}") { "${it.key}=${it.value}" }
}

/** A logger named by its crumbs; [fork] adds a crumb. */
abstract class CrumbLogger(val crumbs: List<Crumb>) : Logger {
    val path: String get() = crumbs.joinToString("/")

    abstract fun fork(crumbs: List<Crumb>): CrumbLogger

    override fun fork(name: String): Logger = fork(crumbs + Crumb(name))

    override fun fork(name: String, fields: Map<String, String>): Logger = fork(crumbs + Crumb(name, fields))
}
