package io.eltavan.desktop.update

import io.eltavan.remoteconfig.AppUpdate
import io.eltavan.ui.AppUpdateStatus
import io.eltavan.ui.AppUpdates
import io.eltavan.ui.UpdateCheck
import io.eltavan.ui.UpdateDownload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.StringResource
import kotlin.system.exitProcess

/**
 * Bridges the [UpdateService] state machine to the UI's [AppUpdates] seam.
 */
class DesktopAppUpdates(
    private val service: UpdateService,
    private val scope: CoroutineScope,
    private val refreshConfig: suspend () -> Boolean,
    private val latestUpdate: suspend () -> AppUpdate?,
    private val downloadSite: () -> String,
) : AppUpdates {

    /**
     * Starts at None until the first service state is collected.
     */
    private val _status = MutableStateFlow<AppUpdateStatus>(AppUpdateStatus.None)

    override val status: StateFlow<AppUpdateStatus> = _status

    init {
        // Mirrors every service state into the UI status.
        scope.launch {
            // Each service state replaces the status; collection lasts as long as scope does.
            service.state.collect { _status.value = statusOf(it) }
        }
    }

    /** Why self-update can't run here, or null when it can. */
    val blockedReason: StringResource?
        get() = service.selfUpdateBlockedReason

    private fun statusOf(s: UpdateState): AppUpdateStatus =
        when (s) {
            UpdateState.Idle -> AppUpdateStatus.None
            is UpdateState.Available -> s.update.offered(UpdateDownload.Idle)
            is UpdateState.Downloading -> s.update.offered(
                UpdateDownload.Running(s.done, s.total),
            )
            is UpdateState.Ready -> s.update.offered(UpdateDownload.Ready)
            is UpdateState.Installing -> s.update.offered(UpdateDownload.Installing)
            is UpdateState.Failed -> s.update.offered(
                download = UpdateDownload.Failed(s.code),
                trusted = s.trusted,
            )
        }

    override suspend fun checkNow(): UpdateCheck {
        // A failed refresh reports Failed and leaves the service's current offer untouched.
        if (!refreshConfig()) return UpdateCheck.Failed
        // A null latest update is passed on as is; the service decides what that means for its
        // offer.
        service.accept(latestUpdate())
        // The result comes from the service's offer after accept, not from whether latestUpdate
        // returned an update.
        return if (service.hasOffer) UpdateCheck.Found else UpdateCheck.UpToDate
    }

    override fun download() = service.download()

    override fun installAndRestart() {
        scope.launch {
            // The process exits only when install returns true; a refused or cancelled install
            // keeps the app running.
            if (service.install()) exitProcess(0)
        }
    }

    /** The offer as a UI [AppUpdateStatus.Offered]. Only [trusted] offers may
     * name a download location; otherwise the public site is advertised. */
    private fun AppUpdate.offered(
        download: UpdateDownload,
        trusted: Boolean = true,
    ): AppUpdateStatus.Offered =
        AppUpdateStatus.Offered(
            versionCode = versionCode,
            versionName = versionName,
            notes = notes,
            changelogUrl = changelogUrl.takeIf { trusted },
            installInApp = trusted && installInApp,
            downloadUrl = if (trusted) {
                // A trusted offer's own download page wins over the public site.
                downloadPage ?: downloadSite() ?: url
            } else {
                // Untrusted offers never expose URLs carried by the update itself.
                downloadSite()
            },
            download = download,
        )
}
