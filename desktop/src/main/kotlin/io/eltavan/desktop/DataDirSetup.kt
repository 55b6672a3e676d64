package io.eltavan.desktop

import kmpcommon.log.Logger
import java.io.File
import java.nio.file.Path

/**
 * What resolving the data dir found, reported once the logger exists.
 */
sealed interface DataDirSetup {
    /**
     * The data dir already existed, so there is nothing to report.
     */
    data object Ready : DataDirSetup

    /**
     * The data dir was missing and made fresh, so there is nothing to import.
     */
    data object Created : DataDirSetup

    /** The link target was gone: it was recreated empty. */
    data class RecreatedLinkTarget(val target: Path) : DataDirSetup

    /** Writes the setup event to [log]; [Ready] says nothing. */
    fun report(dataDir: File, log: Logger) =
        when (this) {
            // A normal start stays silent; only creating a dir or recreating a missing link target
            // is logged.
            Ready -> Unit
            Created -> log.log(Logger.Level.INFO, "created the data dir $dataDir")
            is RecreatedLinkTarget ->
                log.log(
                    Logger.Level.WARN,
                    "E92001 the data dir $dataDir links to $target, which was gone: made it again, empty",
                )
        }
}
