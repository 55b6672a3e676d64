/** Stand-in for the app's module io.eltavan.dynamicengine.player, which this source release lacks: routing of the native MSE engine's logs. */
package io.eltavan.dynamicengine.player

import kmpcommon.log.Logger

/** Where the native MSE engine's log lines go; nothing native runs in this build. */
@Volatile var mseNativeLogger: Logger? = null
    private set

fun bindMseNativeLogs(logger: Logger) {
    mseNativeLogger = logger
}
