/*
 * Provides the suspending action the feedback dialog runs on a draft. It does its file and network
 * work away from the caller's thread and completes when sendSentryFeedback returns.
 */
package io.eltavan.desktop

import io.sentry.kotlin.multiplatform.Attachment
import io.eltavan.telemetry.sendSentryFeedback
import io.eltavan.ui.FeedbackDraft
import kmpcommon.log.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Sends the feedback dialog's draft as a Sentry user feedback on [Dispatchers.IO]. The log worker
// is flushed first and its files are attached by path, followed by the user-picked files that
// carry bytes (oversized ones without bytes are skipped). A failed flush is logged and the send
// goes on.
internal val sendFeedbackAction: suspend (FeedbackDraft) -> Unit = { draft ->
    withContext(Dispatchers.IO) {
        // Flush first so buffered log lines are in the files attached below.
        runCatching {
            logWorker.flush()
        }.onFailure { cause ->
            rootLogger.fork("feedback").log(Logger.Level.WARN, "log flush before feedback failed", cause)
        }
        // The name is the text after the last '/' or '\', so both path styles work, e.g.
        // C:\logs\app.log gives app.log.
        val logAttachments = logWorker.filePaths().map { path ->
            Attachment(
                path,
                path.substringAfterLast('/').substringAfterLast('\\'),
                "text/plain",
            )
        }
        // Log files are attached by path and come before the user's files, which are attached from
        // the bytes the draft already holds. Name and email go through as given.
        sendSentryFeedback(
            message = draft.message,
            name = draft.name,
            email = draft.email,
            attachments = logAttachments +
                draft.attachments.mapNotNull { file ->
                    file.bytes?.let { bytes -> Attachment(bytes, file.filename) }
                },
        )
    }
}
