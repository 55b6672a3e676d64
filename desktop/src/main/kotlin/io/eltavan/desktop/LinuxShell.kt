package io.eltavan.desktop

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import java.awt.Toolkit
import java.awt.Window
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.InvocationTargetException
import javax.imageio.ImageIO

/** X11 WM class; dev workspaces get a suffixed one. */
private val linuxWmClass: String =
    DevInstance.workspaceTag?.let { "io-eltavan-desktop-MainKt-dev$it" } ?: "io-eltavan-desktop-MainKt"

val isLinux: Boolean = System.getProperty("os.name").orEmpty().lowercase().contains("linux")

/** Basename of the `.desktop` entry; dev workspaces get a suffixed one. */
val linuxDesktopEntryId: String =
    DevInstance.workspaceTag?.let { "io.eltavan.desktop.dev$it" } ?: "io.eltavan.desktop"

/** True when the jpackage launcher path lies under `/opt/`. */
val isLinuxDebInstall: Boolean =
    System.getProperty("jpackage.app-path")?.startsWith("/opt/") ?: false

/** Rewrites the toolkit's static `awtAppClassName` through reflection so windows report
 *  [linuxWmClass] as their WM class. Does nothing when the default class name is in use. */
fun applyLinuxWmClass() {
    // The toolkit already reports the default class, so no reflection is needed.
    if (linuxWmClass == "io-eltavan-desktop-MainKt") return
    fun setStatic(name: String, value: String) {
        Toolkit.getDefaultToolkit().javaClass.getDeclaredField(name).apply {
            isAccessible = true
            set(null, value)
        }
    }
    setStatic("awtAppClassName", linuxWmClass)
}

/** Rasterises [this] into a square [px] bitmap, drawn supersampled and then box-downsampled.
 *  [scale] shrinks the painter inside the transparent bitmap; [tint] applies a tint filter. */
fun Painter.rasterize(px: Int, scale: Float = 1f, tint: Color? = null): BufferedImage {
    // Supersample so the box filter has about 1024 px to average, capped at 8×. For px 48, 1024/48
    // = 21, capped to 8, so big = 384. For px 256, the factor is 4, so big = 1024. Any px above
    // 1024 gives 0, raised to 1, so no supersampling and no downsampling.
    val factor = (1024 / px).coerceIn(1, 8)
    val big = px * factor
    val bitmap = ImageBitmap(big, big)
    val drawn = big * scale
    // This centres the shrunk painter. With big 384 and scale 0.75, drawn is 288 and the offset is
    // 48 on each side.
    val offset = (big - drawn) / 2f
    val drawScope = CanvasDrawScope()
    drawScope.draw(
        Density(1f),
        LayoutDirection.Ltr,
        Canvas(bitmap),
        Size(big.toFloat(), big.toFloat())
    ) {
        translate(offset, offset) {
            with(this@rasterize) { draw(Size(drawn, drawn), colorFilter = tint?.let(ColorFilter::tint)) }
        }
    }
    return boxDownsample(bitmap.toAwtImage(), factor)
}

/** Area-averages each [f]×[f] block into one pixel, weighting the colour channels by alpha
 *  so transparent pixels cannot darken the edges. Alpha is averaged with rounding. */
private fun boxDownsample(img: BufferedImage, f: Int): BufferedImage {
    if (f == 1) return img
    // This division is exact because the caller makes the image size px × f.
    val w = img.width / f
    val h = img.height / f
    val src = img.getRGB(0, 0, img.width, img.height, null, 0, img.width)
    val result = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
    val n = f * f
    for (y in 0 until h) for (x in 0 until w) {
        var a = 0
        var r = 0
        var g = 0
        var b = 0
        for (dy in 0 until f) for (dx in 0 until f) {
            val p = src[(y * f + dy) * img.width + x * f + dx]
            // ushr keeps alpha in 0..255; shr would sign-extend opaque pixels to a negative value.
            val pa = p ushr 24
            a += pa
            // Colour sums stay within Int: at most 255 × 255 × 64 = 4,161,600 per channel when f
            // is 8.
            r += (p shr 16 and 0xFF) * pa
            g += (p shr 8 and 0xFF) * pa
            b += (p and 0xFF) * pa
        }
        // A block with no alpha at all becomes fully transparent, which also avoids dividing by
        // zero. Colour is divided by the summed alpha. Adding n/2 rounds the average alpha to the
        // nearest value.
        val pixel = if (a == 0) 0 else
            (((a + n / 2) / n) shl 24) or ((r / a) shl 16) or ((g / a) shl 8) or (b / a)
        result.setRGB(x, y, pixel)
    }
    return result
}

/** The most recently created AWT `XTrayIconEmbeddedFrame` window, or null if there is none. */
fun linuxTrayEmbedFrame(): Window? =
    Window.getWindows().lastOrNull { it.javaClass.name.endsWith("XTrayIconEmbeddedFrame") }

/** Resets `XAwtState`'s auto-grab window to null through reflection. */
@Throws(
    ClassNotFoundException::class,
    IllegalAccessException::class,
    NoSuchMethodException::class,
    InvocationTargetException::class
)
fun clearAwtPointerAutoGrab() {
    val xAwtState = Class.forName("sun.awt.X11.XAwtState")
    val xBaseWindow = Class.forName("sun.awt.X11.XBaseWindow")
    // The method is static, so the receiver is null. The single null argument clears the grab
    // window.
    xAwtState.getDeclaredMethod("setAutoGrabWindow", xBaseWindow)
        .apply { isAccessible = true }
        .invoke(null, null)
}

/** Writes the icon PNG into the app data dir and `<XDG data home>/applications/<id>.desktop`
 *  pointing at it. Pass `null` to remove both files. Only rewrites files whose content changed. */
fun syncLinuxDesktopEntry(icon: BufferedImage?) {
    val iconFile = File(eltavanDataDir(), "eltavan.png")
    val dataHome = System.getenv("XDG_DATA_HOME")
        ?.takeIf { it.isNotBlank() }
        ?.let(::File)
        ?: File(System.getProperty("user.home"), ".local/share")
    // A blank XDG_DATA_HOME is treated as unset.
    val entryFile = File(File(dataHome, "applications"), "$linuxDesktopEntryId.desktop")

    if (icon == null) {
        // delete() on a missing file returns false and does not throw, so removing twice is
        // harmless.
        entryFile.delete()
        iconFile.delete()
        return
    }

    iconFile.parentFile.mkdirs()
    val png = ByteArrayOutputStream().also { ImageIO.write(icon, "png", it) }.toByteArray()
    // Comparing bytes first leaves an identical file untouched.
    if (!iconFile.exists() || !iconFile.readBytes().contentEquals(png)) {
        iconFile.writeBytes(png)
    }

    // Without the jpackage property, use this process's own command, or a bare name if the OS does
    // not report one.
    val exec = System.getProperty("jpackage.app-path") ?: ProcessHandle.current().info().command().orElse("eltavan")
    val entry = """
        |[Desktop Entry]
        |Type=Application
        |Name=${DevInstance.desktopEntryName}
        |Exec="$exec"
        |Icon=${iconFile.absolutePath}
        |StartupWMClass=$linuxWmClass
        |NoDisplay=true
        |
    """.trimMargin()
    entryFile.parentFile.mkdirs()
    if (!entryFile.exists() || entryFile.readText() != entry) {
        entryFile.writeText(entry)
    }
}

/**
 * Install a freedesktop `.desktop` entry on Linux whose `StartupWMClass` is
 * `io-eltavan-desktop-MainKt` and whose `Icon=` points at the EltaVan logo written
 * to the data dir. Files are only rewritten when their content changed.
 */
fun installLinuxDesktopEntry(icon: BufferedImage) {
  val dir = eltavanDataDir().also { it.mkdirs() }
  val iconFile = File(dir, "eltavan.png")
  val bytes = ByteArrayOutputStream().also { ImageIO.write(icon, "png", it) }.toByteArray()
  // The bytes are compared first, so an unchanged icon is never rewritten.
  if (!iconFile.exists() || !iconFile.readBytes().contentEquals(bytes)) iconFile.writeBytes(bytes)

  // The packaged (jpackage) binary launcher, else the running JVM command.
  val exec = System.getProperty("jpackage.app-path")
    ?: ProcessHandle.current().info().command().orElse("eltavan")
  // StartupWMClass links windows of that WM class to this entry, and NoDisplay keeps the entry out
  // of application menus.
  val desktopEntry = """
        |[Desktop Entry]
        |Type=Application
        |Name=EltaVan
        |Exec="$exec"
        |Icon=${iconFile.absolutePath}
        |StartupWMClass=io-eltavan-desktop-MainKt
        |NoDisplay=true
        |
    """.trimMargin()
  // An unset or blank XDG_DATA_HOME falls back to ~/.local/share, as the XDG base directory rules
  // specify.
  val dataHome = System.getenv("XDG_DATA_HOME")?.takeIf { it.isNotBlank() }?.let(::File)
    ?: File(System.getProperty("user.home"), ".local/share")
  val apps = File(dataHome, "applications").also { it.mkdirs() }
  val entry = File(apps, "io.eltavan.desktop.desktop")
  if (!entry.exists() || entry.readText() != desktopEntry) entry.writeText(desktopEntry)
}
