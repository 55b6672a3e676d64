package io.eltavan.desktop

import io.eltavan.mediastore.model.MediaStoreItem
import okio.FileSystem
import okio.Path.Companion.toPath

/**
 * Deletes the local file behind [item]. Fails for items whose [uri]
 * is not a `file` URI.
 */
internal suspend fun deleteLocalItem(item: MediaStoreItem) {
    // Deleting a file that is already gone is not an error here.
    check(item.uri.scheme == "file") { "not a local file: ${item.uri}" }
    FileSystem.SYSTEM.delete(item.uri.path.toString().toPath(), mustExist = false)
}
