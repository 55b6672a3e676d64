/**
 * Stand-in for the app's module io.eltavan.telemetry, which this source release lacks: the
 * console logger and the crash-reporting wiring on the Sentry SDK. This build has no DSN, so
 * Sentry stays disabled and nothing is sent.
 */
package io.eltavan.telemetry

import io.eltavan.logstore.LogStore
import io.eltavan.remoteconfig.RemoteConfig
import io.sentry.Breadcrumb
import io.sentry.EventProcessor
import io.sentry.Hint
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import io.sentry.protocol.Feedback
import io.sentry.protocol.OperatingSystem
import io.sentry.protocol.User
import java.time.Instant
import kmpcommon.log.Crumb
import kmpcommon.log.CrumbLogger
import kmpcommon.log.Logger
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import io.sentry.kotlin.multiplatform.Attachment as KmpAttachment

/** What the reporting hooks read at the time of an event. */
private object Telemetry {
    @Volatile var shareTrace = false
    @Volatile var sampleRate = 1.0
    @Volatile var remoteTags: Map<String, String> = emptyMap()
    @Volatile var logStore: LogStore? = null
    @Volatile var logLines: () -> Int = { 0 }
}

/** The console logger: WARN and ERROR to stderr, the rest to stdout; errors also go to Sentry when it runs. */
class SentryLogger private constructor(crumbs: List<Crumb>) : CrumbLogger(crumbs) {
    constructor() : this(emptyList())

    override fun fork(crumbs: List<Crumb>): CrumbLogger = SentryLogger(crumbs)

    override fun log(level: Logger.Level, message: String, error: Throwable?) {
        val out = if (level >= Logger.Level.WARN) System.err else System.out
        out.println("${Instant.now()} $level $path: $message")
        error?.printStackTrace(out)
        if (Telemetry.shareTrace && Sentry.isEnabled()) {
            Sentry.addBreadcrumb(Breadcrumb(message).apply { category = path; this.level = level.toSentry() })
        }
    }

    override fun captureError(error: Throwable, message: String?) {
        super.captureError(error, message)
        if (Sentry.isEnabled()) Sentry.captureException(error) { scope -> message?.let { scope.setExtra("message", it) } }
    }
}

private fun Logger.Level.toSentry() = when (this) {
    Logger.Level.DEBUG -> SentryLevel.DEBUG
    Logger.Level.INFO -> SentryLevel.INFO
    Logger.Level.WARN -> SentryLevel.WARNING
    Logger.Level.ERROR -> SentryLevel.ERROR
}

/** The app's Sentry options: error sampling and the recent log attached to error events. */
fun applyEltaVanTelemetry(options: SentryOptions) {
    options.isSendDefaultPii = false
    options.setBeforeSend { event, hint ->
        if (Random.nextDouble() >= Telemetry.sampleRate) return@setBeforeSend null
        val store = Telemetry.logStore
        val lines = Telemetry.logLines()
        if (store != null && lines > 0 && event.throwable != null) {
            val log = runCatching { runBlocking(Dispatchers.IO) { store.lines(lines) } }.getOrNull()
            if (log != null) hint.addAttachment(io.sentry.Attachment(log.joinToString("\n").toByteArray(), "log.txt", "text/plain"))
        }
        event
    }
}

/** Runs [init] when [enabled] turns on, and closes Sentry when it turns off. */
fun bindCrashReporting(scope: CoroutineScope, enabled: StateFlow<Boolean>, init: () -> Unit) {
    scope.launch {
        enabled.collect { on ->
            if (on && !Sentry.isEnabled()) init() else if (!on && Sentry.isEnabled()) Sentry.close()
        }
    }
}

fun installSentryDeviceId(deviceId: String) = Sentry.setUser(User().apply { id = deviceId })

fun installSentryDesktopOsContext() = Sentry.configureScope { scope ->
    scope.contexts.setOperatingSystem(
        OperatingSystem().apply {
            name = System.getProperty("os.name")
            version = System.getProperty("os.version")
        },
    )
    scope.setTag("os.arch", System.getProperty("os.arch").orEmpty())
}

/** Stamps the remote config's tags (see [bindSentryTags]) on every event. */
fun installSentryRemoteTags() = Sentry.configureScope { scope ->
    scope.addEventProcessor(
        object : EventProcessor {
            override fun process(event: SentryEvent, hint: Hint): SentryEvent =
                event.apply { Telemetry.remoteTags.forEach { (k, v) -> setTag(k, v) } }
        },
    )
}

/** Log lines become Sentry breadcrumbs. */
fun shareLogTraceWithSentry() {
    Telemetry.shareTrace = true
}

fun installSentryEngineVersion(version: Int) = Sentry.setTag("engine_js", version.toString())

fun installSentryPlayerVersion(version: Int) = Sentry.setTag("player_js", version.toString())

/** Error events carry the last lines of [logStore], as many as the remote config says. */
fun installErrorLogs(logStore: LogStore, remoteConfig: RemoteConfig, versionCode: Int) {
    Telemetry.logStore = logStore
    Telemetry.logLines = { remoteConfig.config.value.errorLogLines }
    Sentry.setTag("version_code", versionCode.toString())
}

/** Follows the remote config's error sample rate. */
fun bindErrorPolicy(scope: CoroutineScope, remoteConfig: RemoteConfig, log: Logger) {
    scope.launch {
        remoteConfig.config.map { it.errorSampleRate.coerceIn(0.0, 1.0) }.distinctUntilChanged().collect {
            if (it != Telemetry.sampleRate) log.log(Logger.Level.INFO, "error sample rate $it")
            Telemetry.sampleRate = it
        }
    }
}

/** Follows the remote config's Sentry tags. */
fun bindSentryTags(scope: CoroutineScope, remoteConfig: RemoteConfig) {
    scope.launch { remoteConfig.config.map { it.sentryTags }.distinctUntilChanged().collect { Telemetry.remoteTags = it } }
}

private fun KmpAttachment.toJvm(): io.sentry.Attachment =
    bytes?.let { io.sentry.Attachment(it, filename, contentType) } ?: io.sentry.Attachment(pathname!!, filename, contentType)

/** Sends a feedback report as an event with [attachments]. */
fun captureFeedbackReport(subject: String, message: String, attachments: List<KmpAttachment>) {
    Sentry.captureMessage(subject) { scope ->
        scope.setExtra("message", message)
        attachments.forEach { scope.addAttachment(it.toJvm()) }
    }
}

/** Sends user feedback with [attachments]. */
fun sendSentryFeedback(message: String, name: String?, email: String?, attachments: List<KmpAttachment>) {
    val feedback = Feedback(message).apply {
        this.name = name
        contactEmail = email
    }
    Sentry.captureFeedback(feedback, Hint.withAttachments(attachments.map { it.toJvm() }))
}
