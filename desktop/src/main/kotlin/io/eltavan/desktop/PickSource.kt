package io.eltavan.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.Source
import okio.source

/** Let the user pick a local file and open it as an okio [Source]. */
internal suspend fun pickSource(paths: List<String>): Source? {
    // A cancelled pick returns null before any file is opened.
    val file = pickOpenFile() ?: return null
    // Opening the file blocks, so it runs on the IO dispatcher.
    return withContext(Dispatchers.IO) { file.source() }
}
