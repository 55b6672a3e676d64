package io.eltavan.desktop

/**
 * Loads the bundled `engine_eltavan.js` script from the app resources.
 */
internal val engineSourceLoader: suspend () -> String = { readAppResource("engine_eltavan.js") }
