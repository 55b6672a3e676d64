package io.eltavan.desktop

import java.security.SecureRandom
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import kmpcommon.log.Logger

/** Dev workspaces keep the cookie key in the app store; other builds tie it to the OS user. */
fun userScopeCookieKey(store: AppStore, log: Logger?): SecretKey {
    val bytes = if (DevInstance.workspace != null) {
        store.secretOrPut("cookie-key.bin", randomSecret(32))
    } else {
        osUserKey(store, log)
    }
    // 32 random bytes give an AES-256 key.
    return SecretKeySpec(bytes, "AES")
}

private fun osUserKey(store: AppStore, log: Logger?): ByteArray = when (desktopOsKey()) {
    "macos" -> MacKeychain.getOrCreateSecret("io.eltavan.desktop", "cookie-key", 32)
    "windows" -> WindowsDpapi.getOrCreateSecret(store, 32)
    else -> linuxSecret(store, log)
}

internal fun randomSecret(size: Int): ByteArray = ByteArray(size).also { SecureRandom().nextBytes(it) }

/** A key already in the app store wins; otherwise Secret Service, falling back to the app store. */
private fun linuxSecret(store: AppStore, log: Logger?): ByteArray {
    // A key already stored is kept even if Secret Service is available now, so cookies encrypted
    // with it stay readable.
    store.secret("cookie-key.bin")?.let { return it }
    return runCatching {
        LinuxSecretService.getOrCreateSecret("io.eltavan.desktop", "cookie-key", 32)
    }.getOrElse { e ->
        log?.log(Logger.Level.WARN, "no Secret Service, cookie key falls back to the app store", e)
        // This fallback is stored, so later runs reuse the same key.
        store.secretOrPut("cookie-key.bin", randomSecret(32))
    }
}
