/*
 * Shows the system folder-choosing dialog and returns the chosen directory. pick opens a fresh
 * single-threaded COM thread, runs show on it and closes the thread afterwards. show creates the
 * dialog, adds folder-only and file-system-only flags to its current options, sets the title and
 * shows it for the owner window. It then reads the file-system path of the chosen item. Each COM
 * object, and the returned string, is released in nested finally blocks, in reverse order of
 * acquisition.
 */
package io.eltavan.desktop

import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.io.File
import kotlinx.coroutines.withContext

/** The shell's folder picker (IFileOpenDialog with FOS_PICKFOLDERS), owned by the window [owner]. Null on cancel. */
internal object WindowsFolderPicker {
    suspend fun pick(owner: Pointer?, title: String): File? =
        WinCom.staThread("folder-picker").use { withContext(it) { show(owner, title) } }

    private fun show(owner: Pointer?, title: String): File? {
        val dialog = WinCom.create("DC1C5A9C-E88A-4DDE-A5A1-60F82A20AEF7", "D57C7288-D4AD-4768-BE02-9D969532D960")
        try {
            val options = IntByReference()
            WinCom.check(WinCom.call(dialog, 10, options), "GetOptions")
            // FOS_PICKFOLDERS | FOS_FORCEFILESYSTEM
            WinCom.check(WinCom.call(dialog, 9, options.value or 0x20 or 0x40), "SetOptions")
            // The title call's result is not checked, so a failed title does not stop the dialog.
            WinCom.call(dialog, 17, WString(title))
            val shown = WinCom.call(dialog, 3, owner)
            // Cancelling is a normal outcome, so null is returned before check, which would throw
            // for any negative HRESULT.
            if (shown == 0x800704C7.toInt()) return null // HRESULT_FROM_WIN32(ERROR_CANCELLED)
            WinCom.check(shown, "Show")
            val item = PointerByReference()
            WinCom.check(WinCom.call(dialog, 20, item), "GetResult")
            try {
                val path = PointerByReference()
                // IShellItem::GetDisplayName(SIGDN_FILESYSPATH)
                WinCom.check(WinCom.call(item.value, 5, 0x80058000.toInt(), path), "GetDisplayName")
                try {
                    // The display name is a wide string allocated by the callee. It is copied into
                    // a String before the finally block frees it.
                    return File(path.value.getWideString(0))
                } finally {
                    WinCom.free(path.value)
                }
            } finally {
                WinCom.release(item.value)
            }
        } finally {
            WinCom.release(dialog)
        }
    }
}
