/*
 * Turns a launch's arguments into a command for the running instance and picks out the files to
 * open. Arguments starting with -- are treated as flags and never as files.
 */
package io.eltavan.desktop

import java.io.File

import kmpcommon.uri.fileUri

/** What a launch asks of the running instance; [flag] is its launch argument. */
enum class InstanceCommand(private val flag: String?) {
    /**
     * Show has no flag, so no argument selects it; it is returned only as the fallback.
     */
    Show(null),
    TogglePlay("--toggle-play"),
    Stop("--stop"),
    Quit("--quit"),
    ;

    /**
     * For the arguments --stop then --quit, Quit is returned. An unknown flag such as --foo
     * matches no entry and is dropped.
     */
    companion object {
        /** The command whose flag is among [args] (the last one wins), else [Show]. */
        fun of(args: List<String>): InstanceCommand =
            args.mapNotNull { arg -> entries.firstOrNull { it.flag == arg } }.lastOrNull() ?: Show
    }
}

/** The launch arguments that are existing files, as `file:` URI strings; flags are skipped. */
fun launchFileUris(args: List<String>): List<String> =
    args.filter { !it.startsWith("--") && File(it).isFile }.map { fileUri(it).toString() }
