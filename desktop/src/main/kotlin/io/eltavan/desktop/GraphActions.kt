/*
 * Builds the adapters the app graph is wired with. Most are factories that return suspend lambdas.
 * Some close over a store they are given once, and others take the store as an argument on every
 * call, so the graph chooses the instance each time. Every store call is wrapped in
 * withContext(Dispatchers.IO). The rest are plain helpers: a host check on URIs, a file-name
 * sanitiser, and pass-throughs to the feedback and log senders.
 */
package io.eltavan.desktop

import io.eltavan.mediastore.BetterMediaStore
import io.eltavan.mediastore.model.MediaStoreItem
import io.eltavan.player.Player
import io.eltavan.ui.FeedbackDraft
import io.eltavan.ui.FileRenaming
import io.eltavan.ui.playhistory.PlayHistoryStore
import java.io.File
import java.net.URI
import kmpcommon.uri.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The graph's ports onto the local library and the desktop's own jobs. Store calls block, so
// each runs on the IO dispatcher.

/** Opens the local library in `media-store.db`; an unreadable file is moved aside first. */
internal fun mediaStoreInit(dataDir: File): BetterMediaStore =
    openDatabase(File(dataDir, "media-store.db"), rootLogger.fork("data-dir")) { BetterMediaStore.open(it) }

/**
 * Returns a lambda bound to this store; each query runs the store search on the IO dispatcher.
 */
internal fun mediaStoreSearch(store: BetterMediaStore): suspend (String) -> List<MediaStoreItem> =
    { query -> withContext(Dispatchers.IO) { store.search(query) } }

/**
 * The string is parsed to a Uri before the lookup; the lambda returns whatever nullable item the
 * store gives back.
 */
internal fun mediaStoreLookup(store: BetterMediaStore): suspend (String) -> MediaStoreItem? =
    { uri -> withContext(Dispatchers.IO) { store.item(Uri.parse(uri)) } }

/** Whether [uri] points at YouTube, which the web player plays rather than the local one. */
internal fun isYoutubeUri(uri: String): Boolean {
    val host = runCatching { URI(uri).host }.getOrNull()?.lowercase()?.removePrefix("www.") ?: return false
    return host == "youtu.be" || host == "youtube.com" || host.endsWith(".youtube.com")
}

/** Records a play in the play history. */
internal fun historyAction(): suspend (PlayHistoryStore, MediaStoreItem) -> Unit =
    { history, item -> withContext(Dispatchers.IO) { history.record(item.uri.toString(), item.title) } }

/** Flips an item's favourite flag. */
internal fun toggleFavoriteAction(store: BetterMediaStore): suspend (MediaStoreItem) -> Unit =
    { item -> withContext(Dispatchers.IO) { store.toggleFavorite(item.uri) } }

/** Adds an item to the named playlist, or takes it out when it is there. */
internal fun playlistAction(): suspend (BetterMediaStore, MediaStoreItem, String) -> Unit = { store, item, name ->
    withContext(Dispatchers.IO) {
        // A playlist that does not exist counts as not containing the item, so the item is added
        // to it. Items are compared by URI.
        val inList = store.playlists().firstOrNull { it.name == name }?.items.orEmpty().any { it.uri == item.uri }
        if (inList) store.removeFromPlaylist(name, item.uri) else store.addToPlaylist(name, item.uri)
    }
}

/** Flips an item's keep-offline flag. */
internal fun toggleKeepOfflineAction(): suspend (BetterMediaStore, MediaStoreItem) -> Unit =
    { store, item -> withContext(Dispatchers.IO) { store.toggleKeepOffline(item.uri) } }

/** File names that every desktop file system takes. */
internal object DesktopFileRenaming : FileRenaming {
    /**
     * Matches characters Windows rejects in file names, plus control characters 0 to 31; each
     * match becomes an underscore.
     */
    private val forbidden = Regex("[<>:\"/\\\\|?*\\x00-\\x1F]")
    /**
     * Matches Windows device names in any case, with or without an extension, so nul.txt matches.
     * matches() requires the whole name to fit the pattern.
     */
    private val reserved = Regex("(?i)(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(\\..*)?")

    override fun safeFileName(name: String): String {
        // Windows drops trailing dots and spaces, so they go here too.
        val cleaned = name.replace(forbidden, "_").trim().trimEnd('.', ' ').take(200)
        return when {
            // A name made only of dots and spaces trims to empty and becomes a single underscore.
            cleaned.isEmpty() -> "_"
            // A reserved name gets an underscore prefix, so CON.txt becomes _CON.txt, which no
            // longer matches.
            reserved.matches(cleaned) -> "_$cleaned"
            else -> cleaned
        }
    }
}

/** Sends the feedback form; without a crash-report DSN nothing leaves the machine. */
internal fun openFeedbackAction(): suspend (FeedbackDraft) -> Unit = sendFeedbackAction

/** Sends the gzipped app log with a note. */
internal fun pushDebugAction(): suspend (String, String) -> Unit = ::captureFeedbackReportWithLog

/** Makes the player build its web renderer, which puts itself into the shared holder. */
internal fun setupYtEnginePlayer(player: Player) {
    player.ensureWebEngine()
}
