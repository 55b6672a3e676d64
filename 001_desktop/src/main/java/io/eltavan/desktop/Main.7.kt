package io.eltavan.desktop

import androidx.compose.ui.graphics.toArgb
import com.sun.jna.Native
import io.eltavan.mse.DesktopVideoSurface
import io.eltavan.ui.resources.Res
import io.eltavan.ui.resources.folder_picker_title
import java.util.concurrent.CancellationException
import kmpcommon.log.Logger
import kotlin.math.roundToInt
import kotlinx.coroutines.withContext

/** Shared root [Logger]; the pickers log through channels forked from it. */
internal lateinit var rootLogger: Logger

/** The app window, used as the owner of the picker dialogs. */
@Volatile
internal var mainWindow: java.awt.Frame? = null

/**
 * Asks the user for a folder. Linux uses [LinuxFolderPicker], Windows uses the
 * native [WindowsFolderPicker] and falls back to AWT [java.awt.FileDialog] if it
 * fails; other platforms use the FileDialog directly.
 */
private suspend fun pickFolder(): java.io.File? {
    val title = org.jetbrains.compose.resources.getString(
        Res.string.folder_picker_title,
    )
    if (desktopOsKey() == "linux") return LinuxFolderPicker.pick(mainWindow, title)
    if (desktopOsKey() == "windows") {
        // The owner's native handle is read on the Main dispatcher. A null window gives a null
        // owner.
        val owner = withContext(kotlinx.coroutines.Dispatchers.Main) {
            mainWindow?.let { Native.getComponentPointer(it) }
        }
        try {
            return WindowsFolderPicker.pick(owner, title)
        } catch (e: CancellationException) {
            throw e
        } catch (exc: Exception) {
            rootLogger.fork("folder-picker").log(
                Logger.Level.WARN,
                "native folder picker failed, using FileDialog",
                exc,
            )
        }
    }
    return withContext(kotlinx.coroutines.Dispatchers.Main) {
        // While this property is set, the macOS FileDialog chooses folders instead of files.
        val key = "apple.awt.fileDialogForDirectories"
        // The old value is kept so the finally block can restore it, or clear it if it was unset.
        // This keeps the global flag from leaking into later dialogs.
        val previous = System.getProperty(key)
        System.setProperty(key, "true")
        try {
            val dialog = java.awt.FileDialog(
                mainWindow,
                title,
                java.awt.FileDialog.LOAD,
            )
            // FileDialog is modal by default, so this blocks until the user closes it. On cancel
            // `file` is null and the result is null.
            dialog.isVisible = true
            dialog.file?.let { java.io.File(dialog.directory, it) }
        } finally {
            if (previous == null) System.clearProperty(key) else System.setProperty(key, previous)
        }
    }
}

/** Current desktop OS key: `macos`, `windows` or `linux`, parsed from `os.name`. */
public fun desktopOsKey(): String {
    // Locale.ROOT keeps lowercasing independent of the user's locale.
    val os = System.getProperty("os.name").lowercase(java.util.Locale.ROOT)
    return when {
        "mac" in os || "darwin" in os -> "macos"
        "win" in os -> "windows"
        else -> "linux"
    }
}

/**
 * Absolute path of an executable ffmpeg binary, or null if none is found.
 *
 * Resolution order, first hit wins:
 *   1. the `io.eltavan.ffmpeg` system property (only that path is tried when set),
 *      then the `ELTAVAN_FFMPEG` environment variable;
 *   2. the ffmpeg bundled in the packaged app's resources dir;
 *   3. the directories on `PATH`, then a few well-known install locations.
 */
public fun resolveFfmpeg(): String? {
    // A set property pins the result: if that path is not executable, this returns null without
    // trying the later sources.
    System.getProperty("io.eltavan.ffmpeg")?.let { pinned ->
        return java.io.File(pinned).takeIf { it.canExecute() }?.absolutePath
    }
    // Unlike the property, a non-executable env path falls through to the bundled and PATH
    // lookups. The path is returned as given, not made absolute.
    System.getenv("ELTAVAN_FFMPEG")?.let { pinned ->
        if (java.io.File(pinned).canExecute()) return pinned
    }
    packedFfmpeg()?.let { return it.absolutePath }
    val name = if ("win" in System.getProperty("os.name").lowercase(java.util.Locale.ROOT))
        "ffmpeg.exe" else "ffmpeg"
    val pathDirs = (System.getenv("PATH") ?: "").split(java.io.File.pathSeparator)
    val homebrewDirs = listOf("/opt/homebrew/bin", "/usr/local/bin", "/usr/bin")
    return (pathDirs + homebrewDirs)
        .asSequence()
        .map { java.io.File(it, name) }
        .firstOrNull { it.canExecute() }
        ?.absolutePath
}

private fun hostVersions(): Map<String, Any> = buildMap {
    put("os", desktopOsKey())
    put("osVersion", System.getProperty("os.version") ?: "")
    if (!java.awt.GraphicsEnvironment.isHeadless()) {
        val config = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment()
            .defaultScreenDevice.defaultConfiguration
        // Bounds are in logical units. Multiplying by the scale gives device pixels, e.g. 1440x900
        // at 2.0 gives 2880x1800.
        val scale = config.defaultTransform.scaleX
        val bounds = config.bounds
        // A zero-sized screen or a zero scale leaves the three screen keys out of the map.
        if (bounds.width > 0 && bounds.height > 0 && scale > 0.0) {
            put("screenWidth", (bounds.width * scale).roundToInt())
            put("screenHeight", (bounds.height * scale).roundToInt())
            put("screenDensity", scale)
        }
    }
}

/**
 * When the packaged app's resources dir holds the MSE native library, points
 * the MSE loader at that dir.
 */
private fun useBundledMseNatives() {
    val dir = System.getProperty("compose.application.resources.dir") ?: return
    // mapLibraryName adds the platform prefix and suffix, e.g. libmseffmpegjni.so on Linux or
    // mseffmpegjni.dll on Windows.
    if (java.io.File(dir, System.mapLibraryName("mseffmpegjni")).isFile) {
        System.setProperty(
            "mse.native.dir",
            dir,
        )
    }
}

/** The ffmpeg bundled in the packaged app's resources dir, if it is executable. */
private fun packedFfmpeg(): java.io.File? {
    val dir = System.getProperty("compose.application.resources.dir") ?: return null
    val isWindows = "win" in System.getProperty("os.name").lowercase(java.util.Locale.ROOT)
    val name = if (isWindows) "ffmpeg.exe" else "ffmpeg"
    return java.io.File(dir, name).takeIf { it.canExecute() }
}

/**
 * Paints Swing's background keys ("control", panel, root pane and viewport) in
 * the window ground colour for the theme. On macOS it also sets the native
 * appearance to dark or light Aqua to match.
 */
private fun applyWindowChrome(dark: Boolean) {
    val ground = java.awt.Color(
        groundColorFor(dark).toArgb(), /* hasAlpha = */ true,
    )
    for (key in listOf("control", "Panel.background", "RootPane.background", "Viewport.background")) {
        javax.swing.UIManager.put(key, ground)
    }
    val isMac = "mac" in System.getProperty("os.name").lowercase(java.util.Locale.ROOT)
    if (!isMac) return
    System.setProperty(
        "apple.awt.application.appearance",
        if (dark) "NSAppearanceNameDarkAqua" else "NSAppearanceNameAqua",
    )
}

/** On Linux, defaults Skiko to software rendering unless a render API was already chosen. */
private fun defaultLinuxSoftwareRendering() {
    val isLinux = "linux" in System.getProperty("os.name").lowercase(java.util.Locale.ROOT)
    // A render API chosen through the env var or the property always wins over this default.
    if (!isLinux ||
        System.getenv("SKIKO_RENDER_API") != null ||
        System.getProperty("skiko.renderApi") != null
    ) return
    System.setProperty("skiko.renderApi", "SOFTWARE_FAST")
}

internal val videoUnderlay: VideoUnderlay by lazy { VideoUnderlay() }
internal val videoSurface: DesktopVideoSurface by lazy { DesktopVideoSurface() }
/**
 * The first access to the panel also creates the surface and the underlay.
 */
internal val videoPanel: MseVideoPanel by lazy { MseVideoPanel(surface = videoSurface, underlay = videoUnderlay) }

internal fun readAppResource(name: String): String {
    // The leading slash resolves the name from the resource root. A missing resource throws
    // IllegalStateException.
    val input = object {}.javaClass.getResourceAsStream("/$name")
        ?: error("$name missing from app resources")
    return input.readBytes().decodeToString()
}
