@file:JvmName("LinuxShellKt")

package io.eltavan.desktop

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.util.Locale
import javax.imageio.ImageIO

/** Whether the OS name contains "linux". */
val isLinux: Boolean =
  (System.getProperty("os.name") ?: "").lowercase(Locale.ROOT).contains("linux")

/**
 * Render this painter once into a square [px] x [px] bitmap. [scale] shrinks the
 * drawn glyph, which is centred in the bitmap.
 */
fun Painter.rasterize(px: Int, scale: Float = 1f): BufferedImage {
  val bitmap = ImageBitmap(px, px)
  // For example, px 64 and scale 0.75 draw a 48x48 glyph with an offset of 8 on each side.
  val drawn = px.toFloat() * scale
  val offset = (px - drawn) / 2f
  // Density 1 makes one Dp equal one pixel of the bitmap.
  CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, Canvas(bitmap), Size(px.toFloat(), px.toFloat())) {
    translate(offset, offset) { with(this@rasterize) { draw(Size(drawn, drawn)) } }
  }
  return bitmap.toAwtImage()
}

/** The last open window whose class is the X11 tray-icon embedded frame; null if there is none. */
fun linuxTrayEmbedFrame(): java.awt.Window? =
  java.awt.Window.getWindows().lastOrNull { w ->
    w.javaClass.name.endsWith("XTrayIconEmbeddedFrame")
  }

/**
 * Clear the AWT X11 pointer auto-grab. There is no public API for this, so
 * we reflect the package-private `XAwtState.setAutoGrabWindow(null)`.
 * X11-only.
 */
@Throws(
  ClassNotFoundException::class,
  IllegalAccessException::class,
  NoSuchMethodException::class,
  InvocationTargetException::class,
)
fun clearAwtPointerAutoGrab() {
  val cls = Class.forName("sun.awt.X11.XAwtState")
  val m = cls.getDeclaredMethod("setAutoGrabWindow", Class.forName("sun.awt.X11.XBaseWindow"))
  // The method is package-private, so the access check must be lifted before invoking it.
  m.isAccessible = true
  // The method is static, so the receiver is null; the null argument clears the grab window.
  m.invoke(null, null)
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
