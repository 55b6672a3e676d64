/**
 * Stand-in for the main screen of the app's shared UI module io.eltavan.ui, which this source release
 * lacks: one plain screen over the [AppGraph] — search and library, now playing, downloads, and a
 * button for each job the platform handed over, with what it returned shown as text.
 */
package io.eltavan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.eltavan.download.DownloadTask
import io.eltavan.mediastore.model.MediaStoreItem
import io.eltavan.player.QueueItem
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kmpcommon.log.Logger
import kmpcommon.uri.filePath
import kmpcommon.uri.fileUri
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.buffer
import org.jetbrains.compose.resources.stringResource

private fun MediaStoreItem.toQueueItem() = QueueItem(uri, title, artist, durationMs)

private fun ScanResult.describe() = when (this) {
    is ScanResult.Done -> "Scanned $scanned files: $added added, $updated updated, $removed removed, $problems problems"
    ScanResult.NoFolders -> "No library folders yet"
    ScanResult.ExtractorMissing -> "ffmpeg was not found, so tags cannot be read"
}

/** The app's screen; [initialLink] is a link to open at once (as [IncomingLinks] does). */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun App(graph: AppGraph, initialLink: String?) {
    val scope = rememberCoroutineScope()
    val log = remember(graph) { graph.log.fork("ui") }
    var status by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    var items by remember { mutableStateOf(emptyList<MediaStoreItem>()) }
    var reload by remember { mutableStateOf(0) }
    var signingIn by remember { mutableStateOf(false) }
    var feedbackOpen by remember { mutableStateOf(false) }
    var playlistFor by remember { mutableStateOf<MediaStoreItem?>(null) }
    var deleting by remember { mutableStateOf<MediaStoreItem?>(null) }
    val refreshes by graph.refreshRequests.collectAsState()

    fun job(label: String, block: suspend () -> String) {
        scope.launch {
            status = "$label…"
            status = try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log.log(Logger.Level.WARN, "$label failed", e)
                "$label failed: ${e.message ?: e.javaClass.simpleName}"
            }
            reload++
        }
    }

    fun play(list: List<MediaStoreItem>, index: Int) {
        graph.player.setQueue(list.map { it.toQueueItem() }, index)
        job("Play") { graph.recorder(graph.playHistoryStore, list[index]); "Playing ${list[index].title}" }
    }

    fun openLink(url: String) = job("Open link") {
        val item = try {
            graph.mediaResolver(url)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            graph.onExtractionFailure?.invoke(url, e.message ?: e.javaClass.name)
            throw e
        }
        if (item == null) "Nothing found at $url" else { play(listOf(item), 0); "Opened $url" }
    }

    LaunchedEffect(query, reload, refreshes) {
        delay(200)
        items = try {
            graph.search(query)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.log(Logger.Level.WARN, "search failed", e)
            emptyList()
        }
    }
    LaunchedEffect(graph) {
        val seen = graph.downloads.downloads.value.filter { it.state == DownloadTask.State.Done }.mapTo(HashSet()) { it.id }
        graph.downloads.downloads.collect { tasks ->
            tasks.filter { it.state == DownloadTask.State.Done && it.filePath != null && seen.add(it.id) }.forEach { task ->
                // The download is registered in the library after it is done: reload once its file is there.
                val uri = File(task.filePath!!).absoluteFile.path.fileUri()
                launch {
                    repeat(120) {
                        if (withContext(Dispatchers.IO) { graph.repo.item(uri) } != null) { reload++; return@launch }
                        delay(250)
                    }
                }
            }
        }
    }
    LaunchedEffect(Unit) {
        initialLink?.let(::openLink)
        launch { IncomingLinks.links.collect(::openLink) }
        GlobalShortcutActions.messages.collectLatest { message = it; delay(3000); message = null }
    }

    Surface(Modifier.fillMaxSize()) { Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(query, { query = it }, Modifier.weight(1f), placeholder = { Text("Search the library or paste a link") }, singleLine = true)
            if (graph.isNetworkUrl(query.trim())) TextButton({ openLink(query.trim()) }) { Text("Open link") }
        }
        JobButtons(graph, ::job, { signingIn = true }, { feedbackOpen = true })
        if (status.isNotEmpty()) Text(status, style = MaterialTheme.typography.bodySmall)
        graph.appUpdate?.let { UpdateOffer(it) }
        Box(Modifier.weight(1f)) {
            val panel = graph.settingsPanel
            when {
                signingIn && panel != null -> panel({ signingIn = false; status = "Signed in"; reload++ }, { signingIn = false })
                feedbackOpen -> FeedbackForm(graph, ::job) { feedbackOpen = false }
                else -> LazyColumn {
                    itemsIndexed(items, key = { _, it -> it.uri.toString() }) { i, item ->
                        LibraryRow(graph, item, { play(items, i) }, ::job, { playlistFor = item }, { deleting = item })
                    }
                }
            }
        }
        Downloads(graph)
        NowPlaying(graph)
        Text("${graph.versionDetail} · ${graph.platformDetail}${if (graph.guest) " · guest" else ""}", style = MaterialTheme.typography.labelSmall)
    } }

    playlistFor?.let { item ->
        var name by remember { mutableStateOf("") }
        val names = remember(item) { runCatching { graph.repo.playlists().map { it.name } }.getOrDefault(emptyList()) }
        AlertDialog(
            onDismissRequest = { playlistFor = null },
            title = { Text("Playlist for ${item.title}") },
            text = {
                Column {
                    OutlinedTextField(name, { name = it }, singleLine = true, label = { Text("Playlist name") })
                    names.forEach { n -> TextButton({ name = n }) { Text(n) } }
                }
            },
            confirmButton = {
                TextButton({
                    playlistFor = null
                    job("Playlist") { graph.playlistToggle(graph.repo, item, name.trim()); "Playlist ${name.trim()} changed" }
                }, enabled = name.isNotBlank()) { Text("Add / remove") }
            },
            dismissButton = { TextButton({ playlistFor = null }) { Text("Cancel") } },
        )
    }
    deleting?.let { item ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            text = { Text("Delete the file of ${item.title}?") },
            confirmButton = {
                TextButton({
                    deleting = null
                    job("Delete") {
                        graph.deleteItem?.invoke(item)
                        withContext(Dispatchers.IO) { graph.repo.deleteItem(item.uri) }
                        "Deleted ${item.title}"
                    }
                }) { Text("Delete") }
            },
            dismissButton = { TextButton({ deleting = null }) { Text("Cancel") } },
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun JobButtons(graph: AppGraph, job: (String, suspend () -> String) -> Unit, signIn: () -> Unit, feedback: () -> Unit) {
    var count by remember { mutableStateOf(0) }
    val progress: (Int) -> Unit = { count = it }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        @Composable
        fun button(label: String, onClick: () -> Unit) = OutlinedButton(onClick) { Text(label) }
        graph.addFolder?.let { f -> button("Add folder") { job("Add folder") { f()?.let { "Added $it" } ?: "Cancelled" } } }
        graph.scanFolder?.let { f -> button("Add folder and scan") { job("Scan") { f(progress)?.describe() ?: "Cancelled" } } }
        graph.rescan?.let { f -> button("Rescan library") { job("Rescan") { f(null, progress).describe() } } }
        graph.checkDownloadFolder?.let { f ->
            button("Check download folder") {
                job("Download folder check") {
                    val folder = downloadLocationFolder(graph.settings) ?: return@job "No download folder"
                    f(File(folder))?.let { "$folder: $it" } ?: "$folder can take downloads"
                }
            }
        }
        graph.pickBackupFile?.let { f ->
            button("Back up playlists") {
                job("Backup") {
                    val file = f(graph.fileRenaming.safeFileName("playlists.json")) ?: return@job "Cancelled"
                    withContext(Dispatchers.IO) { file.writeText(graph.repo.exportPlaylists()) }
                    "Playlists saved to $file"
                }
            }
        }
        graph.pickRestoreSource?.let { f ->
            button("Restore playlists") {
                job("Restore") {
                    val source = f(listOf("json")) ?: return@job "Cancelled"
                    val n = withContext(Dispatchers.IO) { graph.repo.importPlaylists(source.buffer().use { it.readUtf8() }) }
                    "Restored $n playlists"
                }
            }
        }
        if (graph.settingsPanel != null) button("Sign in", signIn)
        graph.startYouTubeAccount?.let { button("YouTube account", it) }
        graph.appUpdate?.let { u ->
            button("Check for updates") {
                job("Update check") {
                    when (u.checkNow()) {
                        UpdateCheck.Found -> "An update is available"
                        UpdateCheck.UpToDate -> "Up to date"
                        UpdateCheck.Failed -> "The update check failed"
                    }
                }
            }
        }
        if (graph.onVideoFeedback != null) button("Feedback", feedback)
        graph.onDebugLog?.let { f -> button("Send debug log") { job("Debug log") { f("Debug log", graph.platformDetail); "Debug log sent" } } }
        graph.clearJumpList?.let { f ->
            button("Clear jump list") { job("Jump list") { f().fold({ "Jump list cleared" }, { "Jump list not cleared: ${it.message}" }) } }
        }
    }
    if (count > 0) Text("$count files seen", style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun LibraryRow(
    graph: AppGraph,
    item: MediaStoreItem,
    play: () -> Unit,
    job: (String, suspend () -> String) -> Unit,
    playlist: () -> Unit,
    delete: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        ActionIcon(Icons.Filled.PlayArrow, "Play", onClick = play)
        Column(Modifier.weight(1f)) {
            Text(item.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
            listOfNotNull(item.artist, item.album).takeIf { it.isNotEmpty() }?.let {
                Text(it.joinToString(" · "), style = MaterialTheme.typography.bodySmall, maxLines = 1)
            }
        }
        ActionIcon(if (item.favorite) Icons.Filled.Star else Icons.Filled.StarBorder, "Favourite") {
            job("Favourite") { graph.toggleFavorite(item); if (item.favorite) "Removed from favourites" else "Added to favourites" }
        }
        ActionIcon(if (item.keepOffline) Icons.Filled.DownloadDone else Icons.Filled.FileDownload, "Keep offline") {
            job("Keep offline") { graph.toggleKeepOffline(graph.repo, item); if (item.keepOffline) "No longer kept offline" else "Kept offline" }
        }
        ActionIcon(Icons.AutoMirrored.Filled.PlaylistAdd, "Add to playlist", onClick = playlist)
        if (graph.deleteItem != null) ActionIcon(Icons.Filled.Delete, "Delete file", onClick = delete)
        val reveal = graph.revealInFileManager
        if (reveal != null && item.uri.scheme == "file") {
            TextButton({ job("Reveal") { reveal(item.uri.filePath()); "Shown in the file manager" } }) {
                Text(stringResource(graph.fileManagerRevealLabel))
            }
        }
    }
}

@Composable
private fun UpdateOffer(updates: AppUpdates) {
    val offer = updates.status.collectAsState().value as? AppUpdateStatus.Offered ?: return
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Version ${offer.versionName} is available", Modifier.weight(1f))
        when (val d = offer.download) {
            UpdateDownload.Idle -> if (offer.installInApp) TextButton(updates::download) { Text("Download") }
            is UpdateDownload.Running -> Text("Downloading ${d.done * 100 / d.total.coerceAtLeast(1)}%")
            UpdateDownload.Ready -> TextButton(updates::installAndRestart) { Text("Install and restart") }
            UpdateDownload.Installing -> Text("Installing…")
            is UpdateDownload.InstallFailed -> Text("Install failed (${d.code})")
            is UpdateDownload.Failed -> Text("Download failed (${d.code})")
        }
        offer.downloadPage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
private fun FeedbackForm(graph: AppGraph, job: (String, suspend () -> String) -> Unit, close: () -> Unit) {
    var text by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var files by remember { mutableStateOf(emptyList<FeedbackFile>()) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth().height(120.dp), label = { Text("Message") })
        OutlinedTextField(name, { name = it }, singleLine = true, label = { Text("Name") })
        OutlinedTextField(email, { email = it }, singleLine = true, label = { Text("Email") })
        files.forEach { Text("${it.filename} (${it.size} bytes${if (it.bytes == null) ", too large to send" else ""})") }
        Row {
            graph.feedbackFiles?.let { read ->
                TextButton({
                    val dialog = FileDialog(null as Frame?, "Attach files", FileDialog.LOAD).apply { isMultipleMode = true; isVisible = true }
                    files = files + read(dialog.files.toList())
                }) { Text("Attach files") }
            }
            TextButton(close) { Text("Cancel") }
            TextButton({
                close()
                job("Feedback") { graph.onVideoFeedback?.invoke(FeedbackDraft(text, name, email, files)); "Feedback sent" }
            }, enabled = text.isNotBlank()) { Text("Send") }
        }
    }
}

@Composable
private fun Downloads(graph: AppGraph) {
    val tasks by graph.downloads.downloads.collectAsState()
    var url by remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(url, { url = it }, Modifier.weight(1f), singleLine = true, placeholder = { Text("URL to download") })
        TextButton({ graph.downloads.enqueue(url.trim()); url = "" }, enabled = url.isNotBlank()) { Text("Download") }
    }
    tasks.takeLast(5).forEach { t ->
        val size = if (t.bytesTotal > 0) "${t.bytesDone * 100 / t.bytesTotal}%" else "${t.bytesDone} bytes"
        Text("${t.title}: ${t.state} $size${t.error?.let { " ($it)" } ?: ""}", style = MaterialTheme.typography.bodySmall, maxLines = 1)
    }
}

@Composable
private fun NowPlaying(graph: AppGraph) {
    val player = graph.player
    val queue by player.queue.collectAsState()
    val status by player.status.collectAsState()
    val progress by player.progress.collectAsState()
    val segments by player.skipSegments.collectAsState()
    val item = queue.currentItem ?: return
    var open by graph.pip.nowPlayingOpen
    if (open && graph.useVideoPlayer && graph.pip.foreground.value) {
        Box(Modifier.fillMaxWidth().height(240.dp)) { graph.videoSurface(Modifier.fillMaxSize()) }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton({ open = !open }, Modifier.weight(1f)) { Text(listOfNotNull(item.displayTitle, item.displaySubtitle).joinToString(" · "), maxLines = 1) }
        ActionIcon(Icons.Filled.SkipPrevious, "Previous", onClick = player::skipPrev)
        ActionIcon(if (showsPause(status)) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (showsPause(status)) "Pause" else "Play", onClick = player::togglePlay)
        ActionIcon(Icons.Filled.SkipNext, "Next", onClick = player::skipNext)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(progress.progressLabel ?: "0:00", style = MaterialTheme.typography.labelSmall)
        val d = progress.durationMs
        SlimSeekBar(
            fraction = if (d > 0) progress.positionMs.toFloat() / d else 0f,
            enabled = progress.seekable && d > 0,
            onSeekFraction = { player.seekTo((it * d).toLong()) },
            trackColor = MaterialTheme.colorScheme.surfaceVariant,
            progressColor = MaterialTheme.colorScheme.primary,
            gemColor = MaterialTheme.colorScheme.primary,
            a11y = progress.seekBarA11y(),
            gemSize = 20.dp,
            spanDp = 10.dp,
            thumbSize = 14.dp,
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
            skipFractions = skipSegmentFractions(segments, d),
        )
        Text(progress.durationLabel ?: "--:--", style = MaterialTheme.typography.labelSmall)
    }
}
