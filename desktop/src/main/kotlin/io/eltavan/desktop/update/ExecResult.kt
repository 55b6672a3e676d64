package io.eltavan.desktop.update

/** A finished command: its exit code and its output (stdout and stderr together). */
internal data class ExecResult(val exitCode: Int, val output: String)
