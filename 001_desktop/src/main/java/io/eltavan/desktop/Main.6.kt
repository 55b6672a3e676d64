package io.eltavan.desktop

import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import io.eltavan.ui.resources.Res
import io.eltavan.ui.resources.playlist_menu_backup
import io.eltavan.ui.resources.playlist_menu_restore
import java.awt.FileDialog
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.io.File
import java.io.IOException
import java.util.Properties
import kmpcommon.log.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.getString

internal lateinit var rootLogger: Logger

/**
 * The file pickers read this on the main dispatcher. When it is null, the dialog has no parent.
 */
@Volatile
internal var mainWindow: Frame? = null

private lateinit var windowPrefsFile: File

private val defaultWindowSize = DpSize.Unspecified

/**
 * A blank value of the variable counts as unset.
 */
fun eltavanDataDir(): File =
    System.getenv("MUSICX8_DATA_DIR")
        ?.takeIf { it.isNotBlank() }
        ?.let(::File)
        ?: File(System.getProperty("user.home"), ".musicx8")

private fun loadWindowPrefs(): Pair<DpSize, WindowPosition> {
    val p = Properties()
    // A missing or unreadable file is ignored, so every value below falls back to its default.
    runCatching { windowPrefsFile.inputStream().use(p::load) }
    val w = p.getProperty("width")?.toFloatOrNull()
    val h = p.getProperty("height")?.toFloatOrNull()
    // Sizes under 275×170 or missing values give an unspecified size instead of a saved one.
    val size = if (w != null && h != null && w >= 275f && h >= 170f) DpSize(w.dp, h.dp) else defaultWindowSize
    val x = p.getProperty("x")?.toFloatOrNull()
    val y = p.getProperty("y")?.toFloatOrNull()
    val pos = if (x != null && y != null) {
        // A saved position that no connected screen contains, such as one on an unplugged monitor,
        // is replaced by centering.
        if (isOnScreen(x, y)) WindowPosition(x.dp, y.dp) else WindowPosition.Aligned(Alignment.Center)
    } else {
        WindowPosition.PlatformDefault
    }
    return linuxFloatingFrame(size, pos)
}

/**
 * True if a point just inside the window's top-left corner lies on a connected screen.
 * Assumed true when the screens can't be queried.
 */
private fun isOnScreen(x: Float, y: Float): Boolean = runCatching {
    GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.any { device ->
        val b = device.defaultConfiguration.bounds
        // Probes 100 right and 20 below the corner, so x = -50 still counts on a screen starting
        // at 0.
        x + 100 > b.x && x + 100 < b.x + b.width && y + 20 > b.y && y + 20 < b.y + b.height
    }
}.getOrDefault(true)

private fun saveWindowPrefs(size: DpSize, position: WindowPosition) {
    val p = Properties().apply {
        setProperty("width", size.width.value.toString())
        setProperty("height", size.height.value.toString())
        // Without x/y in the file, the next load uses the platform default position.
        if (position.isSpecified) {
            setProperty("x", position.x.value.toString())
            setProperty("y", position.y.value.toString())
        }
    }
    try {
        windowPrefsFile.parentFile?.mkdirs()
        windowPrefsFile.outputStream().use { p.store(it, null) }
    } catch (e: IOException) {
        rootLogger.fork("window").log(Logger.Level.WARN, "window prefs save failed", e)
    }
}

/**
 * AWT [FileDialog] (SAVE mode) parented to the main window.
 * Returns null on cancel.
 */
internal suspend fun pickSaveFile(suggestedName: String): File? {
    // getString is suspend, so resolve the localized title before switching to the main dispatcher.
    val title = getString(Res.string.playlist_menu_backup)
    return withContext(Dispatchers.Main) {
        val dialog = FileDialog(mainWindow, title, FileDialog.SAVE)
        dialog.file = suggestedName
        dialog.isVisible = true // blocks until the user picks or cancels
        val name = dialog.file ?: return@withContext null
        File(dialog.directory, name)
    }
}

/**
 * AWT [FileDialog] (LOAD mode) for picking a playlist backup to restore.
 * Offers only `.json` files; returns null on cancel.
 */
internal suspend fun pickOpenFile(): File? {
    val title = getString(Res.string.playlist_menu_restore)
    return withContext(Dispatchers.Main) {
        val dialog = FileDialog(mainWindow, title, FileDialog.LOAD)
        dialog.setFilenameFilter { _, name -> name.endsWith(".json", ignoreCase = true) }
        dialog.isVisible = true // blocks until the user picks or cancels
        val name = dialog.file ?: return@withContext null
        File(dialog.directory, name)
    }
}
