/** Stand-in for the app's module io.eltavan.mediastore (model), which this source release lacks: the store's records. */
package io.eltavan.mediastore.model

import kmpcommon.uri.Uri

data class MediaStoreItem(
    val uri: Uri,
    val title: String,
    val artist: String? = null,
    val album: String? = null,
    val durationMs: Long = 0,
    val sizeBytes: Long = 0,
    val modifiedMs: Long = 0,
    val favorite: Boolean = false,
    val keepOffline: Boolean = false,
)

/** A folder to register; [parent] null means a top-level library folder. */
data class BucketDraft(val uri: Uri, val name: String, val parent: Uri? = null)

data class Bucket(val uri: Uri, val name: String, val parent: Uri?)

data class Playlist(val name: String, val items: List<MediaStoreItem>)
