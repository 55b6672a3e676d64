/*
 * Turns a failure to load a native library into a NativeLoadProblem, reports it and shows it to
 * the user. classifyNativeLoadFailure finds the LinkageError in a throwable's cause chain and
 * sorts it by message into a library that is blocked, missing or otherwise unloadable. It matches
 * blocked files against the policy texts that windowsPolicyMessages gathers from Windows and from
 * a fixed English list. reportNativeLoadProblem sends each component's problem to the logger at
 * most once per process. The two composables put the problem's message either in place of the app
 * or in a banner above it.
 */
package io.eltavan.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.sun.jna.Memory
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import java.util.concurrent.ConcurrentHashMap
import kmpcommon.log.Logger

/** The native parts the app loads: the media (video) library and the engine. */
enum class NativeComponent(val label: String) { Media("media library"), Engine("playback engine") }

/** A native library of [component] that did not load, and why. */
data class NativeLoadProblem(val component: NativeComponent, val kind: Kind, val detail: String) {
    /**
     * Missing when the loader names an absent file, BlockedByPolicy when a policy text appears in
     * the error, and Unloadable for any other linkage failure.
     */
    enum class Kind { Missing, BlockedByPolicy, Unloadable }

    /** One sentence for the user. */
    val message: String
        get() = when (kind) {
            // The detail follows in brackets; for example, Missing for Media with detail "no such
            // file" reads "The media library is missing from this installation. (no such file)".
            Kind.Missing -> "The ${component.label} is missing from this installation."
            Kind.BlockedByPolicy -> "The ${component.label} was blocked by a Windows application-control policy."
            Kind.Unloadable -> "The ${component.label} could not be loaded."
        } + " ($detail)"
}

// Loader messages that mean the library file itself is not there.
private val MISSING_MARKERS = listOf(
    "java.library.path", "can't load library:", "no such file", "cannot open shared object file", "can't find dependent libraries",
    "image not found", "library not loaded", "specified module could not be found", "unable to load library",
)

/**
 * The [NativeLoadProblem] behind [error] when it, or one of its causes, is a [LinkageError] from
 * loading a native library of [component]; null for anything else. [policyMessages] are the
 * system messages that mean an application-control policy blocked the file.
 */
fun classifyNativeLoadFailure(error: Throwable, component: NativeComponent, policyMessages: List<String>): NativeLoadProblem? {
    // Looks at the thrown error and then its causes, at most MAX_CAUSE_DEPTH links, so a cause
    // chain that loops back on itself still ends.
    val linkage = generateSequence(error) { it.cause }.take(MAX_CAUSE_DEPTH).filterIsInstance<LinkageError>().firstOrNull() ?: return null
    // The whole chain's text, since the loader's reason often sits in a cause.
    val text = generateSequence<Throwable>(linkage) { it.cause }.take(MAX_CAUSE_DEPTH).mapNotNull { it.message }.joinToString(" | ")
    // Matching ignores case: the text is lowercased here, the policy messages are trimmed and
    // lowercased, and the markers are already lowercase.
    val lower = text.lowercase()
    val kind = when {
        // Policy is tested before the missing markers, so a chain such as "can't load library:
        // x.dll | An Application Control policy has blocked this file" counts as BlockedByPolicy.
        // Blank policy entries are skipped, since an empty needle is contained in every text.
        policyMessages.any { it.isNotBlank() && lower.contains(it.trim().lowercase()) } -> NativeLoadProblem.Kind.BlockedByPolicy
        MISSING_MARKERS.any { lower.contains(it) } -> NativeLoadProblem.Kind.Missing
        else -> NativeLoadProblem.Kind.Unloadable
    }
    // With no message anywhere in the chain, the detail is the LinkageError's class name, such as
    // java.lang.UnsatisfiedLinkError.
    return NativeLoadProblem(component, kind, text.ifBlank { linkage.javaClass.name })
}

/**
 * The messages Windows gives when an application-control policy (AppLocker, WDAC, Smart App
 * Control) blocks a file, in the system's language where it can be read, and in English.
 */
fun windowsPolicyMessages(log: Logger): List<String> {
    val english = listOf(
        "This program is blocked by group policy",
        "An Application Control policy has blocked this file",
        "Your organization used Device Guard to block this app",
    )
    // Off Windows there are no system texts to read, so only the English ones are matched.
    if (!isWindows) return english
    // ERROR_ACCESS_DISABLED_BY_POLICY, ERROR_SYSTEM_INTEGRITY_POLICY_VIOLATION.
    val local = listOf(1260, 4551).mapNotNull { code ->
        runCatching { systemMessage(code) }
            .onFailure { log.log(Logger.Level.WARN, "system message $code unavailable", it) }
            .getOrNull()
    }
    // Localized texts come first, and distinct drops any that equal an English entry. A code whose
    // lookup throws is logged and left out, and a null lookup is dropped by mapNotNull.
    return (local + english).distinct()
}

// FormatMessageW for a Win32 error code, without the trailing period and line break.
private fun systemMessage(code: Int): String? {
    val buffer = Memory(2048)
    val flags = 0x1000 or 0x200 // FORMAT_MESSAGE_FROM_SYSTEM | FORMAT_MESSAGE_IGNORE_INSERTS
    // nSize is counted in UTF-16 characters, so 1024 of them fill the 2048-byte buffer.
    // FormatMessageW returns the number of characters written, or 0 when it has no text for the
    // code, which becomes null below.
    val length = NativeLibrary.getInstance("kernel32").getFunction("FormatMessageW")
        .invokeInt(arrayOf(flags, Pointer.NULL, code, 0, buffer, 1024, Pointer.NULL))
    return if (length <= 0) null else buffer.getWideString(0).trim().removeSuffix(".")
}

/**
 * Shared by all callers and never cleared, so the once-per-component rule lasts for the whole
 * process.
 */
private val reportedProblems = ConcurrentHashMap.newKeySet<NativeComponent>()

/** Reports [problem] once per component and run, with the component and the app version. */
fun reportNativeLoadProblem(
    problem: NativeLoadProblem,
    component: NativeComponent,
    error: Throwable,
    settings: AppStoreSettings,
    versionCode: Int,
    log: Logger,
) {
    // add on this concurrent set is atomic and returns false when the component is already
    // present, so two threads failing together still report only once.
    if (!reportedProblems.add(component)) return
    // The forked logger tags the capture with the component's enum name and the version code, and
    // the message carries the kind and detail beside the original throwable.
    log.fork("native-load", mapOf("component" to component.name, "version" to versionCode.toString()))
        .captureError(error, "${component.label} did not load (${problem.kind}): ${problem.detail}")
}

/** Shown in place of the app when the engine cannot load. */
@Composable
fun AppUnavailableMessage(problem: NativeLoadProblem) {
    Text(
        "${DevInstance.appTitle} cannot start. ${problem.message}",
        color = MaterialTheme.colorScheme.error,
        textAlign = TextAlign.Center,
    )
}

/** The app with a banner above it while the media library is unavailable. */
@Composable
fun WithMediaBanner(problem: NativeLoadProblem?, content: @Composable () -> Unit) {
    Column {
        if (problem != null) {
            Text(
                "${problem.message} Video playback is off.",
                Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.errorContainer).padding(8.dp),
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // weight(1f) gives the content all the height left below the banner, so the content fills
        // whatever space the banner leaves.
        Box(Modifier.weight(1f)) { content() }
    }
}
