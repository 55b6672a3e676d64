/*
 * Checks once, lazily, whether the system C library offers renamex_np and, if it does, binds it
 * through JNA. exchange then calls it with the swap flag on the two bundle paths and turns a
 * nonzero return into an IOException carrying errno.
 */
package io.eltavan.desktop.update

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.NativeLibrary

import io.eltavan.desktop.isMac

import java.io.File
import java.io.IOException

/**
 * Exchanges two bundles on one volume in a single step with macOS's `renamex_np(RENAME_SWAP)`
 * (macOS 10.12+), so the installed path never lacks an app. Afterwards the old bundle is at the
 * staged path.
 */
internal object MacBundleSwap {
    private const val RENAME_SWAP = 0x2

    interface LibC : Library {
        fun renamex_np(from: String, to: String, flags: Int): Int
    }

    /**
     * The lookup by name fails first when the symbol is missing, so Native.load runs only where
     * renamex_np exists. Off macOS, the value is null without touching native code.
     */
    private val libc: LibC? by lazy {
        if (!isMac) return@lazy null
        try {
            // Throws when this libc predates renamex_np.
            NativeLibrary.getInstance("c").getFunction("renamex_np")
            Native.load("c", LibC::class.java)
        } catch (_: UnsatisfiedLinkError) {
            null
        }
    }

    /** True on a macOS whose libc can swap; the volume may still refuse (e.g. not APFS). */
    fun isSupported(): Boolean = libc != null

    /** Swaps [installed] and [staged]; throws [IOException] when the system refuses. */
    fun exchange(installed: File, staged: File) {
        val c = libc ?: throw IOException("renamex_np is not available")
        // Zero means success. Any other return is reported with the error code from
        // Native.getLastError.
        if (c.renamex_np(installed.path, staged.path, RENAME_SWAP) != 0) {
            throw IOException("swapping ${installed.name} for the update failed: errno ${Native.getLastError()}")
        }
    }
}
