package io.eltavan.desktop

import io.eltavan.dynamicengine.DynamicEngineManager
import io.eltavan.dynamicengine.yt.ytLoginStatus

/** Current YouTube login status reported by the dynamic engines (see [ytLoginStatus]). */
internal suspend fun checkYtLogin(engines: DynamicEngineManager): Boolean =
    ytLoginStatus(engines)
