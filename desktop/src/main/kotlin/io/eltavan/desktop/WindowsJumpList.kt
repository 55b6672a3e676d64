/*
 * Keeps the Windows taskbar jump list in step with playback. JumpListTasks recomputes the tasks
 * when the file, the labels or the queue state change, and hands them to setTasks on the shared
 * jump-list COM thread. setTasks builds one shell link per task into an object collection, then,
 * inside withList, begins, fills and commits the list, aborting on failure. delete, reached
 * through cleanup or clear, removes the list for the same app id that withList sets. Every COM
 * object is released in a finally block.
 */
package io.eltavan.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import io.eltavan.ui.resources.Res
import io.eltavan.ui.resources.cd_pause
import io.eltavan.ui.resources.cd_play
import io.eltavan.ui.resources.cd_stop_dismiss
import java.lang.ref.Reference
import kmpcommon.log.Logger
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource

/**
 * The Windows taskbar jump list (ICustomDestinationList). Its tasks relaunch the executable with
 * a command flag, which the single-instance code hands to the running instance.
 */
internal object WindowsJumpList {
    /** The one COM thread every jump-list call runs on. */
    val dispatcher = WinCom.staThread("jump-list")

    private const val CLSID_DESTINATION_LIST = "77F10CF0-3DB5-4966-B520-B7C54FD35ED6"
    private const val IID_CUSTOM_DESTINATION_LIST = "6332DEBF-87B5-4670-90C0-5E57B408A49E"
    private const val CLSID_OBJECT_COLLECTION = "2D3468C1-36A7-43B6-AC24-D3F02FD9607A"
    private const val IID_OBJECT_COLLECTION = "5632B1A4-E38A-400A-928A-D4CD63230295"
    private const val IID_OBJECT_ARRAY = "92CA9DCD-5622-4BBA-A805-5E9F541BD8C9"
    private const val CLSID_SHELL_LINK = "00021401-0000-0000-C000-000000000046"
    private const val IID_SHELL_LINK_W = "000214F9-0000-0000-C000-000000000046"
    private const val IID_PROPERTY_STORE = "886D8EEB-8CF2-4446-8D02-CDBA1DBDCF99"

    /** Replaces the tasks with [tasks] (arguments to title), each launching [exe]; on [dispatcher]. */
    internal fun setTasks(exe: String, tasks: List<Pair<String, String>>) {
        val collection = WinCom.create(CLSID_OBJECT_COLLECTION, IID_OBJECT_COLLECTION)
        try {
            for ((args, title) in tasks) {
                val link = link(exe, args, title)
                // The local link is released right after AddObject, whether it succeeded or not.
                // Only the collection is kept.
                try { WinCom.check(WinCom.call(collection, 5, link), "AddObject") } finally { WinCom.release(link) }
            }
            withList { list ->
                val removed = PointerByReference()
                // BeginList also returns the items the user removed, as an object array. That
                // array is released unused, and the integer out-parameter is ignored.
                WinCom.check(WinCom.call(list, 4, IntByReference(), WinCom.guid(IID_OBJECT_ARRAY), removed), "BeginList")
                WinCom.release(removed.value)
                try {
                    WinCom.check(WinCom.call(list, 7, collection), "AddUserTasks")
                    WinCom.check(WinCom.call(list, 8), "CommitList")
                } catch (e: Exception) {
                    // If adding or committing fails, the transaction opened by BeginList is
                    // aborted before rethrowing, so the list is not left half-built.
                    WinCom.call(list, 11) // AbortList
                    throw e
                }
            }
        } finally {
            WinCom.release(collection)
        }
    }

    /** Removes the list; on [dispatcher]. Failures are only logged, so a quit goes on. */
    fun cleanup() {
        // Used where a quit must not fail: any exception from delete is logged as a warning
        // instead of being thrown.
        runCatching { delete() }.onFailure { rootLogger.fork("jump-list").log(Logger.Level.WARN, "jump list cleanup failed", it) }
    }

    /** Removes the list; does nothing off Windows. */
    suspend fun clear() {
        // Off Windows, nothing happens and the COM thread is never used.
        if (isWindows) withContext(dispatcher) { delete() }
    }

    private fun delete() = withList { WinCom.check(WinCom.call(it, 10, WString(WindowsAppId.id)), "DeleteList") }

    private fun withList(block: (Pointer) -> Unit) {
        val list = WinCom.create(CLSID_DESTINATION_LIST, IID_CUSTOM_DESTINATION_LIST)
        try {
            // Every list operation first binds the list to the app id, so tasks and deletion both
            // apply to the same taskbar entry.
            WinCom.check(WinCom.call(list, 3, WString(WindowsAppId.id)), "SetAppID")
            block(list)
        } finally {
            WinCom.release(list)
        }
    }

    /** An IShellLinkW running `exe args`, titled [title] (PKEY_Title). */
    private fun link(exe: String, args: String, title: String): Pointer {
        val link = WinCom.create(CLSID_SHELL_LINK, IID_SHELL_LINK_W)
        try {
            WinCom.check(WinCom.call(link, 20, WString(exe)), "SetPath")
            WinCom.check(WinCom.call(link, 11, WString(args)), "SetArguments")
            // The icon call's result is not checked, so a link without its icon is still added.
            WinCom.call(link, 17, WString(exe), 0) // SetIconLocation
            val store = WinCom.query(link, IID_PROPERTY_STORE)
            try {
                // A PROPERTYKEY is 20 bytes: the 16-byte format GUID followed by a 4-byte property
                // id.
                val key = WinCom.guid("F29F85E0-4FF9-1068-AB91-08002B27B3D9").let { g ->
                    Memory(20).apply { write(0, g.getByteArray(0, 16), 0, 16); setInt(16, 2) }
                }
                // Two bytes per UTF-16 unit plus a terminating zero. For example, a 5-character
                // title needs 12 bytes.
                val text = Memory((title.length + 1) * 2L).apply { setWideString(0, title) }
                // PROPVARIANT { vt = VT_LPWSTR (31), 3 reserved words, pwszVal }
                val value = Memory(24).apply { clear(); setShort(0, 31); setPointer(8, text) }
                // The PROPVARIANT is 24 zeroed bytes, with the type at offset 0 and the string
                // pointer at offset 8.
                WinCom.check(WinCom.call(store, 6, key, value), "SetValue")
                // Keeps the Java Memory holding the text reachable until SetValue has returned, so
                // its native buffer stays allocated while the store reads it.
                Reference.reachabilityFence(text)
                WinCom.check(WinCom.call(store, 7), "Commit")
            } finally {
                WinCom.release(store)
            }
            // On success the caller owns the returned link and must release it. On any failure,
            // the link is released here before rethrowing.
            return link
        } catch (e: Throwable) {
            WinCom.release(link)
            throw e
        }
    }
}

/** Keeps the jump list's tasks: Play/Pause always, Stop with a non-empty queue. */
@Composable
internal fun JumpListTasks(file: String, playing: Boolean, queueNotEmpty: Boolean, logger: Logger) {
    // The toggle label follows the playing flag. A change between play and pause therefore changes
    // a key of the effect below, and the list is rebuilt.
    val toggleLabel = stringResource(if (playing) Res.string.cd_pause else Res.string.cd_play)
    val stopLabel = stringResource(Res.string.cd_stop_dismiss)
    LaunchedEffect(file, toggleLabel, stopLabel, queueNotEmpty) {
        if (!isWindows) return@LaunchedEffect
        // Play/Pause always comes first, and Stop is added only when the queue is not empty.
        // Example: playing with an empty queue gives a single task, --toggle-play, labelled with
        // the pause text.
        val tasks = listOfNotNull("--toggle-play" to toggleLabel, ("--stop" to stopLabel).takeIf { queueNotEmpty })
        // Runs on the same single COM thread as cleanup and clear, so list changes never overlap.
        // Failures are logged, and the effect ends normally.
        withContext(WindowsJumpList.dispatcher) {
            runCatching { WindowsJumpList.setTasks(file, tasks) }
                .onFailure { logger.log(Logger.Level.WARN, "jump list update failed", it) }
        }
    }
}
