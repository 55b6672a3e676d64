/**
 * Stand-in for the app's module io.eltavan.quickjs, which this source release lacks: the JavaScript
 * runtime of the engines. No runtime runs in this build; it records what the host tells it.
 */
package io.eltavan.quickjs

object QuickJsRuntime {
    @Volatile var hostVersions: Map<String, Any> = emptyMap()
        private set
    @Volatile var timersInBackground = false
        private set

    fun setHostVersions(versions: Map<String, Any>) {
        hostVersions = versions
    }

    /** Whether the window is hidden, so engine timers may run slower. */
    fun setTimersInBackground(background: Boolean) {
        timersInBackground = background
    }
}
