/**
 * Stand-in for the value types of the app's shared UI module io.eltavan.ui, which this source release
 * lacks: results of the desktop jobs the UI runs, the update seam, and feedback drafts.
 */
package io.eltavan.ui

import kotlinx.coroutines.flow.StateFlow

sealed interface ScanResult {
    data class Done(val scanned: Int, val added: Int, val updated: Int, val removed: Int, val problems: Int) : ScanResult
    data object NoFolders : ScanResult
    data object ExtractorMissing : ScanResult
}

enum class FolderWriteProblem { Missing, NoPermission, CannotCreateFiles }

sealed interface UpdateDownload {
    data object Idle : UpdateDownload
    data class Running(val done: Long, val total: Long) : UpdateDownload
    data object Ready : UpdateDownload
    data object Installing : UpdateDownload
    data class InstallFailed(val code: String) : UpdateDownload
    data class Failed(val code: String) : UpdateDownload
}

sealed interface AppUpdateStatus {
    data object None : AppUpdateStatus
    data class Offered(
        val versionCode: Int,
        val versionName: String,
        val notes: String?,
        val changelogUrl: String?,
        val installInApp: Boolean,
        val downloadPage: String?,
        val download: UpdateDownload,
    ) : AppUpdateStatus
}

enum class UpdateCheck { Found, UpToDate, Failed }

/** The app-update seam the platform fills in. */
interface AppUpdates {
    val status: StateFlow<AppUpdateStatus>
    suspend fun checkNow(): UpdateCheck
    fun download()
    fun installAndRestart()
}

/** A file picked for feedback; [bytes] null means too large to send (listed by [size] only). */
class FeedbackFile(val filename: String, val bytes: ByteArray?, val size: Long = bytes?.size?.toLong() ?: 0L)

data class FeedbackDraft(val message: String, val name: String, val email: String, val attachments: List<FeedbackFile>)

/** Makes names safe for files on this platform. */
interface FileRenaming {
    fun safeFileName(name: String): String
}
