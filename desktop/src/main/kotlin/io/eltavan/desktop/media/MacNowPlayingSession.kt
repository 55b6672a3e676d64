/*
 * Links the player to macOS Now Playing. Constructing a session points the shared RemoteTarget at
 * the given commands and registers RemoteTarget's single runtime-built object as the target of
 * each remote command. When a command fires, the matching handler calls into the commands object.
 * update turns each MediaSessionState into a Now Playing dictionary and a playback state inside an
 * autorelease pool. Because RemoteTarget is a single object, the most recently constructed
 * session's commands receive every event.
 */
package io.eltavan.desktop.media

import com.sun.jna.Callback
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import kmpcommon.log.Logger

/**
 * macOS Now Playing: the state goes to MediaPlayer.framework's MPNowPlayingInfoCenter and the
 * remote commands (media keys, Control Center) come back from MPRemoteCommandCenter.
 * Throws where the framework is unavailable.
 */
internal class MacNowPlayingSession(commands: MediaSessionCommands, private val logger: Logger?) : DesktopMediaSession {
    /**
     * Loaded so update can read the framework's exported key constants. If loading fails, the
     * constructor throws.
     */
    private val framework = NativeLibrary.getInstance("/System/Library/Frameworks/MediaPlayer.framework/MediaPlayer")
    private val center = ObjC.send(ObjC.cls("MPNowPlayingInfoCenter") ?: error("no MPNowPlayingInfoCenter"), "defaultCenter")
        ?: error("no default Now Playing center")

    init {
        RemoteTarget.commands = commands
        val target = RemoteTarget.instance
        val commandCenter = ObjC.send(ObjC.cls("MPRemoteCommandCenter") ?: error("no MPRemoteCommandCenter"), "sharedCommandCenter")
        for ((command, action) in RemoteTarget.actions) {
            // Each command getter returns a command object, which receives the shared target with
            // its own action selector.
            ObjC.send(ObjC.send(commandCenter, command), "addTarget:action:", target, ObjC.sel(action))
        }
    }

    override fun update(state: MediaSessionState) {
        // Pushes a pool so the autoreleased strings, numbers and dictionary made here are released
        // by the pop in finally.
        val pool = ObjC.call("objc_autoreleasePoolPush")
        try {
            if (!state.hasItem) {
                // With no item, the info is cleared and the state is set to stopped. The early
                // return still passes through the pop.
                ObjC.send(center, "setNowPlayingInfo:", null)
                ObjC.send(center, "setPlaybackState:", 3L) // stopped
                return
            }
            val info = ObjC.send(ObjC.cls("NSMutableDictionary"), "dictionary")
            fun put(key: String, value: Pointer?) {
                // Keys are the framework's global NSString constants, read by symbol name. Null
                // values are skipped, so a missing title or artist leaves its key out.
                if (value != null) ObjC.send(info, "setObject:forKey:", value, framework.getGlobalVariableAddress(key).getPointer(0))
            }
            fun number(value: Double) = ObjC.send(ObjC.cls("NSNumber"), "numberWithDouble:", value)
            put("MPMediaItemPropertyTitle", state.title?.let(ObjC::str))
            put("MPMediaItemPropertyArtist", state.artist?.let(ObjC::str))
            // Times are given in seconds, for example 95500 ms becomes 95.5.
            state.durationMs?.let { put("MPMediaItemPropertyPlaybackDuration", number(it / 1000.0)) }
            put("MPNowPlayingInfoPropertyElapsedPlaybackTime", number(state.positionMs / 1000.0))
            // The rate is 0 while paused and the playback speed otherwise, for example 1.5 at
            // 1.5x.
            put("MPNowPlayingInfoPropertyPlaybackRate", number(if (state.playing) state.speed.toDouble() else 0.0))
            ObjC.send(center, "setNowPlayingInfo:", info)
            ObjC.send(center, "setPlaybackState:", if (state.playing) 1L else 2L) // playing / paused
        } catch (e: Throwable) {
            // Failures are logged, not thrown, so a failed update never propagates to its caller.
            logger?.log(Logger.Level.WARN, "Now Playing update failed", e)
        } finally {
            ObjC.call("objc_autoreleasePoolPop", pool)
        }
    }
}

/** One Objective-C object, of a class made at run time, whose methods are the remote commands' actions. */
private object RemoteTarget {
    /**
     * Written by each new session and read when commands arrive, hence volatile. While it is null,
     * commands do nothing.
     */
    @Volatile var commands: MediaSessionCommands? = null

    /**
     * Matches the C signature of an Objective-C method: receiver, selector and one argument,
     * returning a long status.
     */
    fun interface Handler : Callback { fun invoke(self: Pointer?, cmd: Pointer?, event: Pointer?): Long }

    /** Command getter on MPRemoteCommandCenter to the action selector. */
    val actions = listOf(
        "togglePlayPauseCommand" to "eltavanToggle:",
        "playCommand" to "eltavanPlay:",
        "pauseCommand" to "eltavanPause:",
        "nextTrackCommand" to "eltavanNext:",
        "previousTrackCommand" to "eltavanPrevious:",
        "changePlaybackPositionCommand" to "eltavanSeek:",
    )

    // Kept here so that the native code's function pointers stay alive; 0 = MPRemoteCommandHandlerStatusSuccess.
    private val handlers = listOf<(Pointer?) -> Unit>(
        { commands?.togglePlay() },
        { commands?.play() },
        { commands?.pause() },
        { commands?.next() },
        { commands?.previous() },
        { event -> commands?.seekTo((ObjC.sendDouble(event, "positionTime") * 1000).toLong()) },
    ).map { action -> Handler { _, _, event -> action(event); 0L } }

    /**
     * Built once, on first use. A new NSObject subclass gets one method per action, with handlers
     * matched to actions by index; the type encoding q@:@ describes a long return with self, a
     * selector and one object. If the class pair cannot be allocated because the name is already
     * taken, the existing class is looked up instead.
     */
    val instance: Pointer by lazy {
        val name = "EltavanNowPlayingTarget"
        val cls = ObjC.call("objc_allocateClassPair", ObjC.cls("NSObject"), ObjC.cstr(name), 0L)?.also { cls ->
            actions.forEachIndexed { i, (_, action) ->
                ObjC.call("class_addMethod", cls, ObjC.sel(action), handlers[i], ObjC.cstr("q@:@"))
            }
            // The class must be registered before instances of it can be made.
            ObjC.call("objc_registerClassPair", cls)
        } ?: ObjC.cls(name) ?: error("cannot make $name")
        // This single instance serves as the target for every session.
        ObjC.send(ObjC.send(cls, "alloc"), "init") ?: error("cannot make $name")
    }
}
