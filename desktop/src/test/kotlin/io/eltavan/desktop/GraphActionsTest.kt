/*
 * Checks the graph's library ports against a real media store: lookup and search find an upserted
 * item, and the favourite, keep-offline and playlist actions flip their state. It also checks that
 * YouTube links are told by host and how the file-name sanitiser rewrites names.
 */
package io.eltavan.desktop

import io.eltavan.mediastore.model.MediaStoreItem
import java.nio.file.Files
import kmpcommon.uri.Uri
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class GraphActionsTest {
    @Test
    fun libraryRowActionsToggleThroughTheGraphsPorts() = runBlocking {
        val store = mediaStoreInit(Files.createTempDirectory("graph-actions").toFile())
        val uri = Uri.parse("file:///music/a.mp3")
        store.upsertItem(MediaStoreItem(uri, "Alpha", "Band"))
        val item = checkNotNull(mediaStoreLookup(store)(uri.toString()))
        assertEquals(listOf(item), mediaStoreSearch(store)("alp"))

        toggleFavoriteAction(store)(item)
        // toggleKeepOfflineAction and playlistAction take the store when invoked, while
        // toggleFavoriteAction binds it up front.
        toggleKeepOfflineAction()(store, item)
        val flagged = checkNotNull(store.item(uri))
        assertTrue(flagged.favorite && flagged.keepOffline)

        // The playlist toggle adds the item, then takes it out again.
        playlistAction()(store, item, "Mix")
        assertEquals(listOf(uri), store.playlists().single { it.name == "Mix" }.items.map { it.uri })
        playlistAction()(store, item, "Mix")
        assertTrue(store.playlists().none { it.name == "Mix" && it.items.isNotEmpty() })
    }

    @Test
    fun youtubeLinksAndSafeFileNames() {
        assertTrue(isYoutubeUri("https://www.youtube.com/watch?v=x"))
        assertTrue(isYoutubeUri("https://music.youtube.com/watch?v=x"))
        assertTrue(isYoutubeUri("https://youtu.be/x"))
        assertFalse(isYoutubeUri("https://notyoutube.com/x"))
        // Only the host counts: a file URI whose path contains youtube.com is not a YouTube link.
        assertFalse(isYoutubeUri("file:///music/youtube.com.mp3"))

        assertEquals("a_b_c_", DesktopFileRenaming.safeFileName("a/b:c?"))
        assertEquals("name", DesktopFileRenaming.safeFileName(" name. "))
        // A reserved Windows device name gets a leading underscore even with an extension, and a
        // name made only of dots becomes a single underscore.
        assertEquals("_CON.mp3", DesktopFileRenaming.safeFileName("CON.mp3"))
        assertEquals("_", DesktopFileRenaming.safeFileName("..."))
    }
}
