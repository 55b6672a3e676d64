/*
 * Sends a feedback report with the exported log attached when the export finishes within fifteen
 * seconds; on a timeout or any other exception it logs a warning and sends the report with no
 * attachments.
 */
package io.eltavan.desktop

import io.sentry.kotlin.multiplatform.Attachment
import io.eltavan.telemetry.captureFeedbackReport
import java.io.File
import java.util.concurrent.CancellationException
import kmpcommon.log.Logger
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun captureFeedbackReportWithLog(subject: String, message: String) {
    // Export the gzipped log to a temp file and attach it to the feedback report.
    val tag = DevInstance.workspaceTag
    // A non-null workspace tag gives each dev instance its own temp file, so tag 3 yields
    // dev3-eltavan-log.txt.gz.
    val file = File(System.getProperty("java.io.tmpdir"), if (tag != null) "dev$tag-eltavan-log.txt.gz" else "eltavan-log.txt.gz")
    // Cancellation is rethrown so that a cancelled caller stops instead of sending a report
    // without the log.
    val attachments = try {
        withTimeoutOrNull(15_000) { exportLog(file) }?.let { listOf(Attachment(file.absolutePath, "eltavan-log.txt.gz", "application/gzip")) }
            ?: run { rootLogger.fork("feedback").log(Logger.Level.WARN, "log export for feedback timed out"); emptyList() }
    } catch (e: CancellationException) { throw e } catch (e: Exception) { rootLogger.fork("feedback").log(Logger.Level.WARN, "log export for feedback failed", e); emptyList() }
    captureFeedbackReport(subject, message, attachments)
}
