/*
 * Prints each log message to standard output with its level and inherited path; forking makes a
 * new stdout logger holding the given crumbs.
 */
package io.eltavan.desktop

import kmpcommon.log.Crumb
import kmpcommon.log.CrumbLogger
import kmpcommon.log.Logger

class StdoutLogger private constructor(crumbs: List<Crumb>) : CrumbLogger(crumbs) {
    constructor() : this(emptyList())

    override fun fork(crumbs: List<Crumb>): CrumbLogger = StdoutLogger(crumbs)
    override fun log(level: Logger.Level, message: String, error: Throwable?) {
        println("[$level] $path: $message")
        // The stack trace goes to standard error, so it may interleave out of order with the
        // stdout line.
        error?.printStackTrace()
    }
}
