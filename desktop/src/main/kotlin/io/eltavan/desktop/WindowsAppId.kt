/*
 * Registers the current process with the Windows shell under an explicit AppUserModelID, looked up
 * in shell32 through JNA at runtime; dev workspaces get a tag-suffixed ID.
 */
package io.eltavan.desktop

import com.sun.jna.Function
import com.sun.jna.NativeLibrary
import com.sun.jna.WString
import kmpcommon.log.Logger

/**
 * Sets an explicit AppUserModelID for the current process through shell32; failures are only logged.
 */
object WindowsAppId {
    val id: String = DevInstance.workspaceTag?.let { "io.eltavan.windows.dev.$it" } ?: "io.eltavan.windows"

    fun claim(log: Logger) {
        runCatching {
            val fn = NativeLibrary.getInstance("shell32")
                .getFunction("SetCurrentProcessExplicitAppUserModelID", Function.ALT_CONVENTION)
            val result = fn.invokeInt(arrayOf<Any>(WString(id)))
            // A negative HRESULT means failure and is logged as eight unsigned hex digits, so -1
            // prints as 0xFFFFFFFF.
            if (result < 0) log.log(Logger.Level.WARN, "SetCurrentProcessExplicitAppUserModelID failed: HRESULT 0x%08X".format(result))
        }.onFailure { log.log(Logger.Level.WARN, "SetCurrentProcessExplicitAppUserModelID unavailable", it) }
    }
}
