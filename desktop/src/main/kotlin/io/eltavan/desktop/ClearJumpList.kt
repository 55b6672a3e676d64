package io.eltavan.desktop

import kmpcommon.log.Logger

// Clear the Windows taskbar jump list; a failure is logged and returned.
internal suspend fun clearJumpList(): Result<Unit> = runCatching { WindowsJumpList.clear() }.onFailure {
    // Logged at WARN under "jump-list"; the caller still receives the failure.
    rootLogger.fork("jump-list").log(Logger.Level.WARN, "jump list clear failed", it)
}
