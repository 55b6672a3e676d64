package io.eltavan.desktop.update

import io.eltavan.remoteconfig.AppUpdate
import io.eltavan.remoteconfig.RemoteConfigData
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
 * Desktop wiring for [AppUpdates]: adapts an [UpdateService] to the UI's
 * [AppUpdateStatus] shape.
 *
 * [checkNow] reports [UpdateCheck.Found] when the service holds an offer, so
 * a manual check shows the same dock as the one driven by [status].
 */
class DesktopAppUpdates(
    private val service: UpdateService,
    private val scope: CoroutineScope,
    private val freshConfig: suspend () -> RemoteConfigData?,
    private val downloadSite: () -> String,
    private val beforeRelaunch: () -> Unit,
) : AppUpdates {

    /**
     * Starts at None until the collector maps the service's first state.
     */
    private val _status = MutableStateFlow<AppUpdateStatus>(AppUpdateStatus.None)
    override val status: StateFlow<AppUpdateStatus> = _status

    init {
        // Collects for as long as scope lives, so status tracks every service state from
        // construction on.
        scope.launch {
            service.state.collect { s ->
                _status.value = statusOf(s)
            }
        }
    }

    /** Why this platform can't self-install a new release, or null. */
    val blockedReason: StringResource? get() = service.selfUpdateBlockedReason

    /** Maps the service's [UpdateState] onto the UI [AppUpdateStatus] for the dock. */
    private fun statusOf(s: UpdateState): AppUpdateStatus = when (s) {
        UpdateState.Idle -> AppUpdateStatus.None
        is UpdateState.Available -> offered(s.update, UpdateDownload.Idle)
        is UpdateState.Downloading -> offered(s.update, UpdateDownload.Running(s.done, s.total))
        is UpdateState.Ready -> offered(s.update, UpdateDownload.Ready)
        is UpdateState.Installing -> offered(s.update, UpdateDownload.Installing)
        is UpdateState.InstallFailed -> offered(s.update, UpdateDownload.InstallFailed(s.code))
        // An untrusted failure shows the local download site instead of
        // installing or opening the update's own links.
        is UpdateState.Failed -> offered(
            s.update,
            UpdateDownload.Failed(s.code),
            trusted = s.trusted,
        )
    }

    /** Builds the dock's offer; an untrusted update gets only the local download site. */
    private fun offered(
        u: AppUpdate,
        download: UpdateDownload,
        trusted: Boolean = true,
    ): AppUpdateStatus.Offered = AppUpdateStatus.Offered(
        versionCode = u.versionCode,
        versionName = u.versionName,
        notes = u.notes,
        changelogUrl = u.changelogUrl.takeIf { trusted },
        installInApp = trusted && u.installInApp,
        downloadPage = if (trusted) {
            // When trusted, the update's own download page is preferred over the local download
            // site.
            u.downloadPage ?: downloadSite() ?: u.url
        } else {
            downloadSite()
        },
        download = download,
    )

    override suspend fun checkNow(): UpdateCheck {
        // A null config reports Failed and leaves the service's current offer untouched.
        val config = freshConfig() ?: return UpdateCheck.Failed
        service.accept(config.appUpdate)
        // A newer version is reported as [UpdateCheck.Found]; the dock shows it.
        return if (service.hasOffer) UpdateCheck.Found else UpdateCheck.UpToDate
    }

    override fun download() = service.download()

    override fun installAndRestart() {
        scope.launch {
            // The process exits only when the installer says the caller must; on false the app
            // keeps running.
            if (service.install(beforeRelaunch)) exitProcess(0)
        }
    }
}
