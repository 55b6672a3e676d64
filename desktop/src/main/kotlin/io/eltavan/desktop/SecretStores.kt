/*
 * Runs command-line tools and uses them to keep a random secret, base64-encoded, in the platform
 * secret store. runTool starts a process and collects its exit code and output. MacKeychain and
 * LinuxSecretService each look the secret up first, and create and store a new one only when the
 * store reports no such item, so repeated calls return the same bytes.
 */
package io.eltavan.desktop

import java.io.IOException
import java.util.Base64
import kotlin.concurrent.thread

/** A finished command: exit code, stdout and stderr. */
internal class ToolRun(val code: Int, val out: String, val err: String)

/** Runs [command], writing [input] to its stdin; throws IOException when it cannot start. */
internal fun runTool(vararg command: String, input: String? = null): ToolRun {
    val process = ProcessBuilder(*command).start()
    var err = ""
    /**
     * stderr is drained on its own thread while stdout is read here, so a tool that fills one pipe
     * cannot stall waiting on the other. The join below makes this thread's write to err visible.
     */
    val errReader = thread(isDaemon = true) { err = process.errorStream.bufferedReader().readText() }
    /**
     * stdin is closed even when there is no input, so a tool reading it sees the end of input
     * instead of waiting.
     */
    process.outputStream.use { if (input != null) it.write(input.toByteArray()) }
    val out = process.inputStream.bufferedReader().readText()
    val code = process.waitFor()
    errReader.join()
    return ToolRun(code, out, err.trim())
}

/** The cookie key in the user's login keychain, through the `security` tool, stored base64. */
internal object MacKeychain {
    fun getOrCreateSecret(service: String, account: String, size: Int): ByteArray {
        val found = runTool("security", "find-generic-password", "-s", service, "-a", account, "-w")
        if (found.code == 0) return Base64.getDecoder().decode(found.out.trim())
        // 44 = no such item; anything else (a denied prompt, a locked keychain) is an error.
        if (found.code != 44) throw IOException("security find-generic-password failed (${found.code}): ${found.err}")
        val secret = randomSecret(size)
        val added = runTool("security", "add-generic-password", "-s", service, "-a", account, "-w", Base64.getEncoder().encodeToString(secret))
        if (added.code != 0) throw IOException("security add-generic-password failed (${added.code}): ${added.err}")
        return secret
    }
}

/** The cookie key in the freedesktop Secret Service, through `secret-tool` (libsecret-tools), stored base64. */
internal object LinuxSecretService {
    fun getOrCreateSecret(service: String, account: String, size: Int): ByteArray {
        val found = runTool("secret-tool", "lookup", "service", service, "account", account)
        // Exit 0 with empty output counts as not found.
        if (found.code == 0 && found.out.isNotBlank()) return Base64.getDecoder().decode(found.out.trim())
        // A missing item exits 1 quietly; with a message it is a failure (no service, locked, ...).
        if (found.err.isNotEmpty()) throw IOException("secret-tool lookup failed (${found.code}): ${found.err}")
        val secret = randomSecret(size)
        // The secret goes to secret-tool on stdin.
        val stored = runTool(
            "secret-tool", "store", "--label=$service $account", "service", service, "account", account,
            input = Base64.getEncoder().encodeToString(secret),
        )
        if (stored.code != 0) throw IOException("secret-tool store failed (${stored.code}): ${stored.err}")
        return secret
    }
}
