package io.eltavan.desktop

import io.eltavan.mse.FileAvNative
import io.eltavan.ui.VideoOverlayNative
import java.awt.event.MouseEvent
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JComponent
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private val videoWired = AtomicBoolean(false)

private fun wireVideoOnce(scope: CoroutineScope) {
    // Only the first caller wires the callbacks; compareAndSet keeps repeated or concurrent calls
    // from registering them twice.
    if (!videoWired.compareAndSet(false, true)) return
    // A mouse release reported by the native overlay pokes VideoOverlayNative on the EDT.
    FileAvNative.setOverlayMouse { id, _, _, _, _, _, _ ->
        if (id == MouseEvent.MOUSE_RELEASED) {
            SwingUtilities.invokeLater { VideoOverlayNative.poke() }
        }
    }
    // On Linux the CPU BGRA frames are published to Compose; no video panel is attached.
    if (isLinux) {
        videoSurface.onCpuBgra = ComposeVideoFrame::publish
        // Returning here skips the CPU-frame hook, the mode collector and the panel attach, so the
        // underlay is never activated on Linux.
        return
    }
    videoSurface.onCpuFrame = {
        javax.swing.SwingUtilities.invokeLater {
            videoUnderlay.setVideoActive(true)
        }
        io.eltavan.ui.NowPlayingState.isVideoActive = true
    }
    scope.launch(Dispatchers.Main) {
        videoSurface.mode.collect { m ->
            val active = m is MseVideoMode.Hardware ||
                    m is MseVideoMode.Cpu
            videoUnderlay.setVideoActive(active)
            io.eltavan.ui.NowPlayingState.isVideoActive = active
            // Any mode other than Hardware or Cpu counts as inactive.
            if (!active) {
                videoUnderlay.parkOnHiddenHost()
                // Restore idle background.
                io.eltavan.ui.VideoOverlayNative.restoreB2Ws()
            }
        }
    }
    // Attach the video panel to its underlay.
    videoUnderlay.attach(videoPanel as JComponent)
}
