/*
 * Tests desktop window behaviour without a visible window. It covers caption glyphs sampled pixel
 * by pixel, saving size and position to window.properties on quit and after resizing, and show
 * requests. It also covers boot failures, global shortcuts, video frame rendering and the
 * resize-settle flag. Timed parts run on runTest's virtual clock, except the properties write,
 * which runs on the IO dispatcher and is polled in real time.
 */
package io.eltavan.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import io.eltavan.ui.AppGraph
import io.eltavan.ui.GlobalShortcutActions
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest

class MainWindowTest {
    /**
     * The file the app writes window geometry to; tests delete it to see whether a save happened.
     */
    private val prefs = File(eltavanDataDir(), "window.properties")

    @OptIn(InternalComposeUiApi::class)
    private fun key(k: Key, cmd: Boolean = false, shift: Boolean = false, type: KeyEventType = KeyEventType.KeyDown) =
        KeyEvent(k, type, isCtrlPressed = cmd && !isMac, isMetaPressed = cmd && isMac, isShiftPressed = shift)

    /**
     * Reads width, height, x and y; a missing file gives four nulls instead of throwing.
     */
    private fun savedPrefs() = Properties().apply { runCatching { prefs.inputStream().use(::load) } }.let {
        listOf("width", "height", "x", "y").map(it::getProperty)
    }

    private fun glyph(g: CaptionGlyph): BufferedImage {
        // A 20 by 20 pixel bitmap at density 2 holds a 10 dp glyph.
        val bitmap = ImageBitmap(20, 20)
        CanvasDrawScope().draw(Density(2f), LayoutDirection.Ltr, Canvas(bitmap), Size(20f, 20f)) { drawCaptionGlyph(g, Color.Black) }
        return bitmap.toAwtImage()
    }

    @Test
    fun captionGlyphsDrawTheirShapes() {
        // Pixels (x, y) that are inked / blank in a 10 dp glyph at density 2.
        fun BufferedImage.ink(x: Int, y: Int) = (getRGB(x, y) ushr 24) > 0x80
        val expected = mapOf(
            CaptionGlyph.Minimize to listOf(true, false, false, false),
            CaptionGlyph.Maximize to listOf(false, true, true, false),
            CaptionGlyph.Restore to listOf(false, true, false, true),
            CaptionGlyph.Close to listOf(true, false, true, false),
        )
        for ((g, want) in expected) {
            val img = glyph(g)
            // Centre, top edge, top-left corner, the front square's top edge below the back one.
            assertEquals(want, listOf(img.ink(10, 9), img.ink(10, 0), img.ink(1, 0), img.ink(8, 4)), "$g")
        }
    }

    @Test
    fun quitSavesTheFloatingFrameHidesTheWindowAndRunsOnce() {
        val state = WindowState(size = DpSize(500.dp, 400.dp), position = WindowPosition(30.dp, 40.dp))
        val frame = DesktopFrame(state, state.size, state.position)
        state.size = DpSize(640.dp, 480.dp)
        // noteFloatingIfIdle records the changed 640 by 480 size as the floating frame, which is
        // what quit then saves.
        frame.noteFloatingIfIdle()
        val (quitting, visible) = mutableStateOf(false) to mutableStateOf(true)
        val app = object : ApplicationScope { override fun exitApplication() {} }
        // A dispatcher nothing advances: the teardown after the save disposes AWT frames.
        val teardown = CoroutineScope(StandardTestDispatcher())
        quitApp(frame, teardown, quitting, null, visible, mutableStateOf(null), app)
        assertEquals(listOf("640.0", "480.0", "30.0", "40.0"), savedPrefs())
        assertTrue(quitting.value)
        assertFalse(visible.value)
        prefs.delete()
        // With quitting already true, a second quit writes nothing, so the deleted file stays
        // absent.
        quitApp(frame, teardown, quitting, null, visible, mutableStateOf(null), app)
        assertFalse(prefs.exists())
    }

    @Test
    fun sizesAreSaved500msAfterTheLastChange() = runTest {
        val state = WindowState(size = DpSize(500.dp, 400.dp), position = WindowPosition(30.dp, 40.dp))
        val frame = DesktopFrame(state, state.size, state.position)
        prefs.delete()
        // Launched in backgroundScope, so runTest cancels the observer when the test ends.
        backgroundScope.launch { observeWindowSize(state, frame) }
        advanceTimeBy(300)
        state.size = DpSize(700.dp, 600.dp)
        // Snapshot changes made outside composition reach observers only after apply notifications
        // are sent.
        Snapshot.sendApplyNotifications()
        advanceTimeBy(499)
        // Real time passes so that any early save on the IO dispatcher would land before the check
        // that none did.
        Thread.sleep(200)
        assertFalse(prefs.exists())
        // Two more virtual ms put the change 501 ms in the past, beyond the 500 ms wait.
        advanceTimeBy(2)
        // The save runs on the IO dispatcher, off the test's clock.
        repeat(100) { if (null in savedPrefs()) Thread.sleep(20) }
        assertEquals(listOf("700.0", "600.0", "30.0", "40.0"), savedPrefs())
        // persistSize reports the size that was saved.
        assertEquals(DpSize(700.dp, 600.dp), frame.persistSize())
    }

    @Test
    fun showRequestBringsTheWindowBack() = runTest {
        val state = WindowState(isMinimized = true)
        val visible = mutableStateOf(false)
        backgroundScope.launch { handleShowWindowRequests(state, visible) }
        // Runs the collector until it suspends on the shared flow, so tryEmit has a subscriber and
        // the request is not dropped.
        runCurrent()
        showWindowRequests.tryEmit(Unit)
        runCurrent()
        assertTrue(visible.value)
        assertFalse(state.isMinimized)
    }

    @Test
    fun bootFailuresBecomeTheErrorOrTheNativeProblemScreen() = runTest {
        val dir = Files.createTempDirectory("boot").toFile()
        val settings = AppStoreSettings.open(AppStore.open(dir, rootLogger))
        val graph = mutableStateOf<AppGraph?>(null)
        val error = mutableStateOf<String?>(null)
        val problem = mutableStateOf<NativeLoadProblem?>(null)
        // A loader that returns null leaves graph, error and problem all unset.
        boot(settings, null, null, null, graph, error, problem) { null }
        assertEquals(listOf(null, null, null), listOf(graph.value, error.value, problem.value))
        boot(settings, null, null, null, graph, error, problem) { throw IllegalStateException("disk full") }
        assertEquals("disk full", error.value)
        // An UnsatisfiedLinkError becomes a NativeLoadProblem for the engine instead of error
        // text.
        boot(settings, null, null, null, graph, error, problem) { throw UnsatisfiedLinkError("no engine in java.library.path") }
        assertEquals(NativeComponent.Engine to NativeLoadProblem.Kind.Missing, problem.value?.let { it.component to it.kind })
    }

    @Test
    fun keysReachTheirActions() {
        val g = testGraph()
        val graphState = mutableStateOf<AppGraph?>(g)
        val frame = DesktopFrame(WindowState(), DpSize(480.dp, 860.dp), WindowPosition.PlatformDefault)
        val keys = GlobalKeyHandler(frame, graphState)
        var helpToggles = 0
        GlobalShortcutActions.toggleShortcutsHelp = { helpToggles++ }
        // F1 and cmd+/ both toggle the shortcuts help, counted through the replaced action.
        assertTrue(keys(key(Key.F1)) && keys(key(Key.Slash, cmd = true)))
        assertEquals(2, helpToggles)
        assertTrue(keys(key(Key.F5)) && keys(key(Key.R, cmd = true)))
        assertEquals(2, g.refreshRequests.value)
        // Key-up events and unbound keys are not consumed.
        assertFalse(keys(key(Key.F5, type = KeyEventType.KeyUp)) || keys(key(Key.A)))
        graphState.value = null
        // With no graph yet, the handler still reports these keys as consumed.
        assertTrue(keys(key(Key.P, cmd = true)) && keys(key(Key.F5)))

        val shown = mutableListOf<Float>()
        // Cmd+Down is handled and reports 0.95 through the callback. With Shift added, or without
        // cmd, it is not handled and nothing is reported.
        assertTrue(handleArrowShortcut(key(Key.DirectionDown, cmd = true), g.player, shown::add))
        assertFalse(handleArrowShortcut(key(Key.DirectionDown, cmd = true, shift = true), g.player, shown::add))
        assertFalse(handleArrowShortcut(key(Key.DirectionDown), g.player, shown::add))
        assertEquals(listOf(0.95f), shown)

        g.pip.nowPlayingOpen.value = true
        // Escape first closes the open now-playing view and returns true; with nothing left to
        // close it returns false.
        assertTrue(escapeCascade(g.pip.nowPlayingOpen, frame))
        assertFalse(g.pip.nowPlayingOpen.value)
        assertFalse(escapeCascade(g.pip.nowPlayingOpen, frame))
    }

    @Test
    fun aPublishedFrameIsDrawn() {
        // Two pixels as BGRA: blue, then red.
        ComposeVideoFrame.publish(2, 1, byteArrayOf(-1, 0, 0, -1, 0, 0, -1, -1))
        val scene = ImageComposeScene(2, 1) { ComposeVideoFrame.Layer() }
        val image = scene.render().toComposeImageBitmap().toAwtImage().also { scene.close() }
        // getRGB returns ARGB, and masking drops the alpha, so blue reads 0x0000FF and red reads
        // 0xFF0000.
        assertEquals(listOf(0x0000FF, 0xFF0000), listOf(image.getRGB(0, 0) and 0xFFFFFF, image.getRGB(1, 0) and 0xFFFFFF))
    }

    @Test
    fun theVideoPanelHoldsAStillWhileCovered() {
        val panel = MseVideoPanel()
        val frame = BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, 0xFF00FF00.toInt()) }
        panel.setImage(frame)
        panel.setCovered(true)
        // The source frame is reused and a new one arrives; the held still keeps the covered picture.
        frame.setRGB(0, 0, 0xFFFF0000.toInt())
        panel.setImage(BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB))
        // The still keeps the green pixel even though the source image was changed afterwards, so
        // covering took a copy instead of keeping a reference.
        assertEquals(0x00FF00, panel.captureStill()!!.getRGB(0, 0) and 0xFFFFFF)
    }

    @Test
    fun resizingFlagDrops300msAfterTheLastResize() = runTest {
        val g = testGraph()
        // With one slot of extra buffer, tryEmit succeeds without suspending.
        val pulse = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
        // Each pulse restarts the 300 ms wait. The second pulse at 200 ms moves the deadline to
        // 500 ms, so the flag is still set at 499 ms and cleared by 501 ms.
        backgroundScope.launch { settleWindowResize(g, pulse) }
        runCurrent()
        g.windowResizing.value = true
        pulse.tryEmit(Unit)
        advanceTimeBy(200)
        pulse.tryEmit(Unit)
        advanceTimeBy(299)
        assertTrue(g.windowResizing.value)
        advanceTimeBy(2)
        assertFalse(g.windowResizing.value)
    }
}
