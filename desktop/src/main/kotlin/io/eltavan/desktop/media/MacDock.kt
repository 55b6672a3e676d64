/*
 * Drives AppKit from the JVM through the Objective-C runtime. ObjC resolves classes and selectors
 * by name and sends messages through objc_msgSend. Its onMain queues a callback on the main
 * dispatch queue and keeps a reference to it until it has run. MacDock uses this to switch the
 * application's activation policy, and with it the Dock icon, on the main thread, logging failures
 * both when queuing and when running instead of throwing.
 */
package io.eltavan.desktop.media

import com.sun.jna.Callback
import com.sun.jna.Memory
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import io.eltavan.desktop.isMac
import java.util.Collections
import kmpcommon.log.Logger

/** Shows or hides the macOS Dock icon through the app's activation policy. */
internal object MacDock {
    fun setDockIconVisible(visible: Boolean, log: Logger) {
        if (!isMac) return
        // The outer catch covers failures to queue the work. The inner one covers failures when
        // the work runs later on the main thread, where nothing else would catch them.
        runCatching {
            ObjC.onMain {
                runCatching {
                    val app = ObjC.send(ObjC.cls("NSApplication"), "sharedApplication")
                    // 0 = regular (Dock icon), 1 = accessory (none).
                    ObjC.send(app, "setActivationPolicy:", if (visible) 0L else 1L)
                    // The app is brought to the front only when the icon is being shown.
                    if (visible) ObjC.send(app, "activateIgnoringOtherApps:", 1)
                }.onFailure { log.log(Logger.Level.WARN, "activation policy change failed", it) }
            }
        }.onFailure { log.log(Logger.Level.WARN, "dock icon change failed", it) }
    }
}

/** The Objective-C runtime through JNA. */
internal object ObjC {
    private val lib by lazy { NativeLibrary.getInstance("objc") }
    private val msgSend by lazy { lib.getFunction("objc_msgSend") }
    private val libc by lazy { NativeLibrary.getInstance("c") }
    /**
     * Holds each queued callback strongly until it has run, so the JNA callback is not collected
     * while the main queue still refers to it.
     */
    private val pending = Collections.synchronizedSet(HashSet<Any>())

    fun interface Work : Callback { fun invoke(context: Pointer?) }

    fun cls(name: String): Pointer? = lib.getFunction("objc_getClass").invokePointer(arrayOf(cstr(name)))

    fun sel(name: String): Pointer = lib.getFunction("sel_registerName").invokePointer(arrayOf(cstr(name)))

    /**
     * Every message is treated as returning a pointer. Arguments pass through as given, for
     * example 0L and 1L for the policy.
     */
    fun send(target: Pointer?, selector: String, vararg args: Any?): Pointer? =
        msgSend.invokePointer(arrayOf(target, sel(selector), *args))

    /**
     * For selectors that return a double, which cannot come back through invokePointer.
     */
    fun sendDouble(target: Pointer?, selector: String): Double = msgSend.invokeDouble(arrayOf(target, sel(selector)))

    fun call(name: String, vararg args: Any?): Pointer? = lib.getFunction(name).invokePointer(arrayOf(*args))

    fun cstr(s: String): Memory {
        val bytes = s.toByteArray(Charsets.UTF_8)
        // C strings need a trailing zero byte, so the buffer is one byte longer than the UTF-8
        // bytes.
        return Memory(bytes.size + 1L).apply { write(0, bytes, 0, bytes.size); setByte(bytes.size.toLong(), 0) }
    }

    fun str(s: String): Pointer? = send(cls("NSString"), "stringWithUTF8String:", cstr(s))

    /** Runs [block] on the AppKit main thread, later. */
    fun onMain(block: () -> Unit) {
        lateinit var work: Work
        // lateinit lets the callback refer to itself, so it can remove itself from pending after
        // block runs, even if block throws.
        work = Work { try { block() } finally { pending.remove(work) } }
        pending.add(work)
        // The global _dispatch_main_q is the main queue object, and null is the context passed to
        // the callback. The call returns without waiting for the work to run.
        libc.getFunction("dispatch_async_f").invokeVoid(arrayOf(libc.getGlobalVariableAddress("_dispatch_main_q"), null, work))
    }
}
