/**
 * Stand-in for the app graph of the app's shared UI module io.eltavan.ui, which this source release
 * lacks: everything the UI reaches, handed over by the platform, with the desktop's own jobs as
 * optional actions (a null one shows no button).
 */
package io.eltavan.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import io.eltavan.download.DownloadService
import io.eltavan.dynamicengine.DynamicEngineManager
import io.eltavan.imageloader.ImageLoader
import io.eltavan.mediastore.BetterMediaStore
import io.eltavan.mediastore.model.MediaStoreItem
import io.eltavan.player.Player
import io.eltavan.remoteconfig.ApiService
import io.eltavan.remoteconfig.RemoteConfigData
import io.eltavan.remoteconfig.RunningBundles
import io.eltavan.remoteconfig.StatUsage
import io.eltavan.settings.StringBackedSettingsStore
import io.eltavan.ui.playhistory.PlayHistoryStore
import io.eltavan.ui.sponsorblock.SqliteSponsorBlockStore
import io.eltavan.ytmedia.cache.MediaCache
import java.io.File
import kmpcommon.log.Logger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import okio.Source
import org.jetbrains.compose.resources.StringResource

/** The now-playing view's state: open or not, and whether the window is in front (video draws only then). */
class PipState {
    val nowPlayingOpen = mutableStateOf(false)
    val foreground = mutableStateOf(true)

    fun onEnterForeground() {
        foreground.value = true
    }

    fun onWindowHidden() {
        foreground.value = false
    }
}

class AppGraph(
    val engine: DynamicEngineManager,
    val player: Player,
    val repo: BetterMediaStore,
    val playHistoryStore: PlayHistoryStore,
    val guest: Boolean,
    val search: suspend (String) -> List<MediaStoreItem>,
    val mediaResolver: suspend (String) -> MediaStoreItem?,
    val isNetworkUrl: (String) -> Boolean,
    val recorder: suspend (PlayHistoryStore, MediaStoreItem) -> Unit,
    val toggleFavorite: suspend (MediaStoreItem) -> Unit,
    val playlistToggle: suspend (BetterMediaStore, MediaStoreItem, String) -> Unit,
    val toggleKeepOffline: suspend (BetterMediaStore, MediaStoreItem) -> Unit,
    val fileManagerRevealLabel: StringResource,
    val fileRenaming: FileRenaming,
    val versionDetail: String,
    val appVersionName: String,
    val appVersionCode: Int,
    val runningBundles: RunningBundles,
    val imageLoader: ImageLoader,
    val log: Logger,
    val settings: StringBackedSettingsStore,
    val useVideoPlayer: Boolean,
    val startYouTubeAccount: (() -> Unit)?,
    val settingsPanel: (@Composable (onComplete: () -> Unit, onBack: () -> Unit) -> Unit)?,
    val downloads: DownloadService,
    val onExtractionFailure: (suspend (String, String) -> Unit)?,
    val platformDetail: String,
    val onVideoFeedback: (suspend (FeedbackDraft) -> Unit)?,
    val onDebugLog: (suspend (String, String) -> Unit)?,
    val appUpdate: AppUpdates?,
    val remoteConfig: StateFlow<RemoteConfigData>,
    val statUsage: StatUsage,
    val api: ApiService?,
    val windowResizing: MutableStateFlow<Boolean>,
    val playerCache: MediaCache,
    val sponsorBlockStore: SqliteSponsorBlockStore,
    val videoSurface: @Composable (Modifier) -> Unit,
    /** Picks a folder and registers it; null when cancelled. */
    val addFolder: (suspend () -> String?)? = null,
    /** Picks a folder and scans it, reporting the files seen; null when cancelled. */
    val scanFolder: (suspend ((Int) -> Unit) -> ScanResult?)? = null,
    /** Rescans one folder URI, or every top folder for null. */
    val rescan: (suspend (String?, (Int) -> Unit) -> ScanResult)? = null,
    /** Null when downloads can be written to the folder. */
    val checkDownloadFolder: (suspend (File) -> FolderWriteProblem?)? = null,
    val deleteItem: (suspend (MediaStoreItem) -> Unit)? = null,
    /** Shows a file path in the file manager, offered under [fileManagerRevealLabel]. */
    val revealInFileManager: ((String) -> Unit)? = null,
    /** A save dialog with a suggested name; null when cancelled. */
    val pickBackupFile: (suspend (String) -> File?)? = null,
    /** An open dialog for the given extensions; null when cancelled. */
    val pickRestoreSource: (suspend (List<String>) -> Source?)? = null,
    val feedbackFiles: ((List<File>) -> List<FeedbackFile>)? = null,
    val clearJumpList: (suspend () -> Result<Unit>)? = null,
) {
    val pip = PipState()
    private val refreshes = MutableStateFlow(0)

    /** Bumped by [requestRefresh]; the UI reloads what it shows. */
    val refreshRequests: StateFlow<Int> = refreshes

    fun requestRefresh() {
        refreshes.update { it + 1 }
    }
}
