package io.eltavan.desktop.update

import io.eltavan.dynamicengine.verifyBundleSignature
import io.eltavan.remoteconfig.AppUpdate
import io.eltavan.remoteconfig.DownloadMismatchException
import io.eltavan.remoteconfig.downloadResumable

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException

import kmpcommon.log.Logger

import kmphttp.KmpHttpClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

import okio.FileSystem
import okio.Path.Companion.toOkioPath

import org.jetbrains.compose.resources.StringResource

/**
 * Offers desktop app updates whose signature verifies against the pinned
 * [publicKey], downloads their installers (automatically when [autoDownload] is
 * on) and hands a downloaded installer to the platform [installer].
 *
 * Only one download per release runs at a time, and no download starts while an
 * install is in progress.
 */
class UpdateService(
    private val client: KmpHttpClient,
    private val publicKey: String,
    private val currentVersionCode: Int,
    private val platform: String,
    private val downloadDir: File,
    private val installer: Installer,
    private val scope: CoroutineScope,
    configUpdates: Flow<AppUpdate?>,
    private val logger: Logger? = null,
    /** The user's "download updates automatically" toggle, read live per update. */
    private val autoDownload: () -> Boolean,
    /** The content hash (sha256) of the update an automatic download last failed on
     *  (or blank). An automatic fetch skips it — judged by hash, not version, so a
     *  republished build clears the skip — and reverts to offer-only for that build. */
    private val autoDownloadFailed: () -> String,
    /** Records [autoDownloadFailed] after an automatic download failure. */
    private val rememberAutoDownloadFailed: suspend (String) -> Unit,
) {
    /**
     * Download progress for one release. Failed carries the error code shown to the user.
     */
    private sealed interface Step {
        data object Idle : Step
        data class Downloading(val done: Long, val total: Long) : Step
        data class Ready(val installer: File) : Step
        data class Failed(val code: String) : Step
    }

    /** The offered update and whether its signature verified against the pin. */
    private class Offer(val update: AppUpdate, val trusted: Boolean)

    /**
     * Ties a download step to the release it belongs to.
     */
    private class Tracked(val release: String, val step: Step)

    private val _offer = MutableStateFlow<Offer?>(null)
    private val _tracked = MutableStateFlow<Tracked?>(null)
    /** The offer being handed off to the platform installer. */
    private val _installing = MutableStateFlow<AppUpdate?>(null)
    /**
     * Guards compound reads and writes across _offer, _tracked, _installing and rejected.
     */
    private val lock = Any()

    /** What the running follower serves offers into: the release it follows and
     *  the coroutine scope new transfers must run in. Written by [follow], read
     *  by [start]. */
    private class Following(val release: String, val scope: CoroutineScope)

    /**
     * Written from the follower coroutine and read by start on whatever thread calls download.
     */
    @Volatile private var following: Following? = null

    private var rejected: AppUpdate? = null

    private fun stateOf(
        offer: Offer?,
        tracked: Tracked?,
        installing: AppUpdate?,
    ): UpdateState = when {
        // Installing outranks every offer state until install clears it.
        installing != null -> UpdateState.Installing(installing)
        offer?.update != null -> {
            val update = offer.update
            if (!offer.trusted) {
                // An untrusted offer shows as Failed whatever download state exists, and cannot be
                // downloaded or installed.
                UpdateState.Failed(code = "E91001", failed = update, oversized = false, trusted = false)
            } else {
                // Progress recorded for another release is ignored, so this offer reads as
                // Available.
                when (val s = tracked?.takeIf { it.release == update.release }?.step ?: Step.Idle) {
                    is Step.Idle -> UpdateState.Available(update = update)
                    is Step.Downloading -> UpdateState.Downloading(update = update, done = s.done, total = s.total)
                    is Step.Ready -> UpdateState.Ready(update = update, installer = s.installer)
                    is Step.Failed -> UpdateState.Failed(code = s.code, failed = update)
                }
            }
        }
        else -> UpdateState.Idle
    }

    val state: StateFlow<UpdateState> =
        combine(_offer, _tracked, _installing, ::stateOf).stateIn(scope, SharingStarted.Eagerly, UpdateState.Idle)

    /** Why the installer cannot replace the running app in place, or null when it can. */
    val selfUpdateBlockedReason: StringResource? get() = installer.blockedReason

    /** False when no signing key is pinned for this variant — nothing is offered. */
    val isEnabled: Boolean get() = publicKey.isNotBlank()

    /** Whether an update is currently offered. */
    val hasOffer: Boolean get() = _offer.value != null

    /**
     * A forked logger is created on every access.
     */
    private val log: Logger? get() = logger?.fork("update")

    init {
        if (isEnabled) {
            // Every configured update is passed through [accept].
            scope.launch { configUpdates.collect { accept(it) } }
            // Follow each distinct offered release until the offer moves on.
            scope.launch {
                // collectLatest cancels the previous follow whenever the offered release changes
                // or becomes null.
                _offer.map { it?.update?.release }.distinctUntilChanged().collectLatest { release ->
                    if (release != null) follow(release)
                }
            }
        }
    }

    /** Offers [update] when it is newer than what is running, recording whether its
     *  signature verifies against the pinned key. Re-offering the same update is a no-op. */
    fun accept(update: AppUpdate?) {
        // With no pinned key, updates are never offered.
        if (!isEnabled) return
        synchronized(lock) {
            // Not newer means not offered, e.g. running 120 with versionCode 120 clears the offer.
            if (update == null || update.versionCode <= currentVersionCode) {
                _offer.value = null
                return
            }
            val current = _offer.value
            // An equal update keeps its existing Offer and trust result without verifying again.
            if (current?.update == update) return
            // Check the signature against the pin, once per published metadata;
            // an update already rejected is not checked or reported again.
            val trusted = update != rejected && verifyBundleSignature(
                publicKey = publicKey,
                platform = "app-$platform",
                version = update.versionCode,
                sha256 = update.sha256,
                signature = update.signature,
            )
            // rejected holds only the last untrusted update, so the error is reported once per
            // distinct rejected update.
            if (!trusted && update != rejected) {
                log?.captureError(
                    UpdateVerificationException(
                        "app-$platform ${update.versionCode}: signature does not match the pinned key",
                    ),
                )
                rejected = update
            }
            _offer.value = Offer(update, trusted)
        }
    }

    /** Follows [release] while it is the trusted offer: seeds an installer already
     *  downloaded for it, fetches it automatically when [autoDownload] is on, and
     *  stays active until cancelled so [start] can run transfers in its scope. */
    internal suspend fun follow(release: String): Unit = coroutineScope {
        // An untrusted or superseded offer never registers a follower, so start refuses to fetch
        // for it.
        val current = _offer.value
        val update = (current?.takeIf { it.trusted }?.update)
            ?.takeIf { it.release == release } ?: return@coroutineScope
        // Published before start is called below, because start finds its scope only through this
        // field.
        following = Following(release, this)
        val file = installerFile(update)
        // Keep an install-capable installer downloaded by an earlier session seeded
        // across relaunches (and verify it did not change under us); signature-only
        // releases have nothing to seed.
        val retained = if (!update.installInApp) false else
            withContext(Dispatchers.IO) { file.isFile && sha256Of(file) == update.sha256 }
        set(
            release,
            if (retained) Step.Ready(file) else Step.Idle,
        )
        // Solicitous download: on when the user opted in, the installer may
        // replace this build, and no earlier automatic attempt has failed for this
        // very build (judged by content hash, so a republished build clears it).
        if (
            !retained && update.installInApp && autoDownload() &&
            selfUpdateBlockedReason == null &&
            update.sha256 != autoDownloadFailed()
        ) {
            start(update, auto = true)
        }
        // Keeps this coroutineScope, and every transfer launched in it, alive until collectLatest
        // cancels it for a newer release.
        awaitCancellation()
    }

    /** Writes [step] for [release] — but only while [release] is still the offer,
     *  so a slow transfer can never resurrect an update that has moved on. */
    private fun set(release: String, step: Step) {
        synchronized(lock) {
            // A progress callback or result for a superseded release is dropped here.
            if (_offer.value?.update?.release == release) {
                _tracked.value = Tracked(release, step)
            }
        }
    }

    /**
     * A manual download. Does nothing without a trusted offer or without a running follower for
     * its release.
     */
    fun download() {
        val offer = _offer.value ?: return
        if (!offer.trusted) return
        start(offer.update, auto = false)
    }

    /** Starts (or resumes) the fetch of a trusted [update] in the scope of the
     *  follower of its release. Offer-only releases skip it (no installer). */
    private fun start(update: AppUpdate, auto: Boolean) {
        val release = update.release
        if (!update.installInApp) return
        // No running follower for this release means no one to observe the
        // transfer: don't start one.
        val resumeScope = following?.takeIf { it.release == release }?.scope ?: return
        resumeScope.launch {
            // Synchronously claims the download before any state of [update] can
            // move the offer on: the check and the claim are one transaction, so a
            // racing second caller observes the claim and backs off.
            val claimed = synchronized(lock) {
                // Downloading or Ready for this release means a transfer is already claimed or
                // finished, so a second caller backs off. Idle or Failed lets a new attempt start.
                val busy = _tracked.value?.takeIf { it.release == release }?.step
                    .let { it is Step.Downloading || it is Step.Ready }
                val sameOffer = _offer.value?.update?.release == release
                val installing = _installing.value != null
                if (sameOffer && !busy && !installing) {
                    // The claim itself: progress starts at 0 of the signed size, before any byte
                    // is fetched.
                    _tracked.value = Tracked(release, Step.Downloading(done = 0L, total = update.size))
                    true
                } else false
            }
            if (!claimed) return@launch
            try {
                val installerFile = withContext(Dispatchers.IO) { fetch(update) }
                set(release, Step.Ready(installerFile))
                log?.log(Logger.Level.INFO, "update ${update.versionCode} downloaded and verified")
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that moving the offer on is not recorded as a failed
                // download.
                throw e
            } catch (e: Exception) {
                // The partial is dropped so the next attempt starts from zero instead of resuming
                // bytes that failed.
                withContext(Dispatchers.IO) { partFile(update).delete() }
                if (auto) {
                    // An automatic attempt failing must not inflict the repair UI
                    // on someone who never asked for anything: surface plain
                    // offer-only, and do not retry this build automatically.
                    log?.log(
                        Logger.Level.WARN,
                        "automatic download of update ${update.versionCode} failed; offering it instead",
                        e,
                    )
                    // Recorded by content hash, so follow skips the automatic fetch for this exact
                    // build only.
                    rememberAutoDownloadFailed(update.sha256)
                    set(release, Step.Idle)
                } else if (e is DownloadMismatchException) {
                    // The file does not match the signed manifest, so
                    // re-downloading the same bytes will not help: distinct code.
                    log?.captureError(e, "update ${update.versionCode} failed verification")
                    set(release, Step.Failed(code = "E91002"))
                } else {
                    log?.captureError(e, "downloading update ${update.versionCode} failed")
                    set(release, Step.Failed(code = "E91003"))
                }
            }
        }
    }

    /**
     * Downloads [update]'s installer into [downloadDir] through a resumable `.part`
     * file checked against the expected size and SHA-256, then renames it to the
     * final installer path. Returns the installer file.
     */
    internal suspend fun fetch(update: AppUpdate): File {
        downloadDir.mkdirs()
        val target = installerFile(update)
        // This build's own partial is kept by the cleanup below so the download can resume from
        // it.
        val part = partFile(update)
        // Remove stale partials from other builds before downloading.
        downloadDir.listFiles().orEmpty()
            .filter { it.name.endsWith(".part") && it != part }
            .forEach { it.deleteRecursively() }

        // The resume/hash/expected-size contract lives in the shared downloader;
        // this owner only points it at the .part file and maps the progress to
        // the UI state.
        downloadResumable(
            client,
            update.url,
            part.toOkioPath(),
            FileSystem.SYSTEM,
            update.size,
            update.sha256,
        ) { done ->
            set(update.release, Step.Downloading(done = done, total = update.size))
        }
        // An installer of an earlier publication of this version is replaced. A failed move throws
        // an IOException, which start reports as E91003, not as a verification mismatch.
        Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        return target
    }

    /**
     * Hands off the verified, downloaded installer once. Returns true when the
     * installer launched, false when an install is already in progress, no
     * verified installer is ready, or the launch failed. A launch that throws
     * marks the release Failed. Cancellation rolls the Installing state back.
     */
    suspend fun install(beforeRelaunch: () -> Unit): Boolean {
        // One atomic step: the Installing guard, release matching and the Ready
        // check must all see the same offer, or an install() racing an offer swap
        // could hand off one release's installer claiming another.
        val (update, file) = synchronized(lock) {
            // Returns from install itself. A second call while one handoff is pending gets false.
            if (_installing.value != null) return false
            val update = _offer.value?.takeIf { it.trusted }?.update ?: return false
            // Only a Ready step for the offered release yields a file. Downloading, Failed or
            // another release's file gives false.
            val file = (_tracked.value?.takeIf { it.release == update.release }?.step as? Step.Ready)
                ?.installer ?: return false
            _installing.value = update
            update to file
        }
        return try {
            // The file was verified against the signed sha256 at download time.
            val launched = installer.install(file, update, beforeRelaunch)
            // A declined launch clears Installing so a retry is possible. The release stays Ready.
            if (!launched) _installing.value = null
            launched
        } catch (e: CancellationException) {
            _installing.value = null
            throw e
        } catch (e: Exception) {
            log?.captureError(e, "installing update ${update.versionCode} failed")
            set(update.release, Step.Failed(code = "E91004"))
            _installing.value = null
            false
        }
    }

    /** Drops downloaded installers this build has surpassed. */
    fun pruneDownloads() {
        // The version is read from the name, e.g. "EltaVan-124-ab12.exe.part" gives 124. Any name
        // that does not parse is deleted too.
        downloadDir.listFiles().orEmpty().forEach { file ->
            val version = file.name
                .removePrefix("EltaVan-")
                .substringBefore('.').substringBefore('-')
                .toIntOrNull()
            // Files for the running version or older can never be offered again, since accept
            // drops such updates.
            if (version == null || version <= currentVersionCode) {
                file.deleteRecursively()
            }
        }
    }

    /** The resume target for a release: versioned + content-slice named so an
     *  older build's leftover partial can never be resumed into this one. */
    internal fun partFile(update: AppUpdate): File =
        File(downloadDir, "EltaVan-${update.versionCode}-${update.sha256.take(16)}.${installer.extension}.part")

    /**
     * The final name omits the hash, unlike the part file, so files of a republished build share
     * it.
     */
    private fun installerFile(update: AppUpdate): File =
        File(downloadDir, "EltaVan-${update.versionCode}.${installer.extension}")
}
