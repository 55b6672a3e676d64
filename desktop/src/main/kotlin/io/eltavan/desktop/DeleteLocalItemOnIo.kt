package io.eltavan.desktop

import io.eltavan.mediastore.model.MediaStoreItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** [deleteLocalItem] on the IO dispatcher. */
suspend fun deleteLocalItemOnIo(item: MediaStoreItem): Unit =
    withContext(Dispatchers.IO) { deleteLocalItem(item) }
