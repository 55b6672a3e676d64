package io.eltavan.desktop

import io.eltavan.ui.FeedbackFile
import java.io.File

// Reads each picked file's bytes for upload. Files over 10 MiB are kept metadata-only (bytes =
// null, [FeedbackFile.size] set) so the UI lists them but the sender skips them, and their
// content is never held in memory.
internal fun List<File>.toFeedbackFiles(): List<FeedbackFile> = map { file ->
    val size = file.length()
    // 10_485_760 = 10 × 1024 × 1024; a file of exactly that size is still read.
    if (size > 10_485_760L) FeedbackFile(filename = file.name, bytes = null, size = size)
    else FeedbackFile(filename = file.name, bytes = file.readBytes())
}
