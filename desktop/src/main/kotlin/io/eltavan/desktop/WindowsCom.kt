/*
 * Wraps just enough of COM for the desktop code. create makes an object from class and interface
 * GUID strings, and call invokes a method by vtable slot with the object as its first argument.
 * query and release cover IUnknown, and free returns task memory allocated by the callee. Results
 * go through check, which turns a negative HRESULT into an IOException. staThread gives each COM
 * user a single daemon thread set up as a single-threaded apartment, and callers run their create,
 * call and release steps on it.
 */
package io.eltavan.desktop

import com.sun.jna.Function
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference
import java.io.IOException
import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

/** Plain COM calls through JNA: objects are raw interface pointers, methods are vtable slots. */
internal object WinCom {
    private val ole32 by lazy { NativeLibrary.getInstance("ole32") }

    /** A GUID in memory, from its `xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx` form. */
    fun guid(text: String): Memory = Memory(16).apply {
        // The dashes are dropped so the 32 hex digits can be sliced by position. The first three
        // groups are stored as native-order integers and the last 16 digits as 8 raw bytes,
        // following the GUID's Data1 to Data4 layout.
        val h = text.replace("-", "")
        // The value goes through toLong first because the first group can exceed Int's range;
        // toInt then keeps its low 32 bits.
        setInt(0, h.substring(0, 8).toLong(16).toInt())
        setShort(4, h.substring(8, 12).toInt(16).toShort())
        setShort(6, h.substring(12, 16).toInt(16).toShort())
        for (i in 0 until 8) setByte(8L + i, h.substring(16 + 2 * i, 18 + 2 * i).toInt(16).toByte())
    }

    fun check(hr: Int, what: String): Int {
        // Negative HRESULTs are failures. Zero and positive success codes are returned, so callers
        // can tell them apart.
        if (hr < 0) throw IOException("%s failed: HRESULT 0x%08X".format(what, hr))
        return hr
    }

    fun create(clsid: String, iid: String): Pointer {
        val out = PointerByReference()
        // 1 = CLSCTX_INPROC_SERVER
        check(ole32.getFunction("CoCreateInstance").invokeInt(arrayOf(guid(clsid), null, 1, guid(iid), out)), "CoCreateInstance")
        return out.value
    }

    /** Calls vtable [slot] of [obj] (0-2 are IUnknown's QueryInterface, AddRef, Release). */
    fun call(obj: Pointer, slot: Int, vararg args: Any?): Int {
        // The object's first word points to its vtable, and slot times the pointer size gives the
        // entry's offset. For example, slot 3 on a 64-bit system is byte 24.
        val fn = obj.getPointer(0).getPointer(slot.toLong() * Native.POINTER_SIZE)
        // The interface pointer is passed as the hidden first argument, ahead of args.
        // ALT_CONVENTION selects the alternate calling convention.
        return Function.getFunction(fn, Function.ALT_CONVENTION).invokeInt(arrayOf(obj, *args))
    }

    fun query(obj: Pointer, iid: String): Pointer {
        val out = PointerByReference()
        check(call(obj, 0, guid(iid), out), "QueryInterface")
        return out.value
    }

    fun release(obj: Pointer?) {
        // Null is accepted, so cleanup paths can release out-parameters that were never filled.
        if (obj != null) call(obj, 2)
    }

    fun free(p: Pointer?) {
        if (p != null) ole32.getFunction("CoTaskMemFree").invokeVoid(arrayOf(p))
    }

    /** One thread in a single-threaded COM apartment. */
    fun staThread(name: String): ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor { task ->
        Thread({
            // 2 | 4 = COINIT_APARTMENTTHREADED | COINIT_DISABLE_OLE1DDE
            runCatching { ole32.getFunction("CoInitializeEx").invokeInt(arrayOf(null, 6)) }
            // The executor's one thread initialises COM before its task loop starts, so every task
            // queued later shares that apartment. Any failure of CoInitializeEx is swallowed.
            task.run()
        }, name).apply { isDaemon = true }
    }.asCoroutineDispatcher()
}
