package io.eltavan.desktop

/**
 * Identity of a dev run, kept apart from the production MusicX8 one.
 *
 * A run that was not launched from a packaged install reads its workspace and
 * branch from the `eltavan.devWorkspace` and `eltavan.devBranch` system
 * properties. Packaged builds ignore them and keep the plain `MusicX8`
 * identity.
 */
object DevInstance {
    /** A packaged install sets `jpackage.app-path`; its absence marks a dev run. */
    private val isDevRun: Boolean = System.getProperty("jpackage.app-path") == null

    /**
     * Blank values count as unset, and a packaged install always yields null.
     */
    private fun devProp(name: String): String? {
        if (!isDevRun) return null
        val value = System.getProperty(name) ?: return null
        return value.ifBlank { null }
    }

    val workspace: String? = devProp("eltavan.devWorkspace")

    /** The FNV-1a-32 hex of [workspace]. */
    val workspaceTag: String? = workspace?.let(::fnv1a32Hex)

    /**
     * The branch is read independently of the workspace, so it can appear in the title alone.
     */
    private val branch: String? = devProp("eltavan.devBranch")

    /**
     * Example: no branch gives "MusicX8", and branch "main" gives "MusicX8 · main".
     */
    val appTitle: String = listOfNotNull("MusicX8", branch).joinToString(" · ")

    /** Desktop entry name; a dev run with a workspace uses [appTitle]. */
    val desktopEntryName: String = if (workspace != null) appTitle else "MusicX8"

    /**
     * Whether the OS media-session integration is used. Dev runs with a
     * workspace opt out unless `ELTAVAN_DEV_MEDIA_SESSION=1` is set.
     */
    val usesMediaSession: Boolean =
        workspace == null || System.getenv("ELTAVAN_DEV_MEDIA_SESSION") == "1"
}

/**
 * 32-bit FNV-1a of the UTF-8 bytes of [text], as eight lowercase hex digits.
 */
fun fnv1a32Hex(text: String): String {
    var hash = 0x811c9dc5u
    // The mask stops sign extension, so byte -1 mixes in as 0xff rather than 0xffffffff.
    text.encodeToByteArray().forEach { byte ->
        hash = (hash xor (byte.toUInt() and 0xffu)) * 0x01000193u
    }
    // The hash is converted to Int for the formatter, and %x prints a negative Int as its 32-bit
    // two's complement.
    return "%08x".format(hash.toInt())
}
