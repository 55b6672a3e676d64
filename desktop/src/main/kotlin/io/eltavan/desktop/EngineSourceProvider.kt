package io.eltavan.desktop

import io.eltavan.dynamicengine.JsConfigProvider
import io.eltavan.dynamicengine.SignedBundleRef

/**
 * `JsConfigProvider` that reads the signed engine bundle reference from the
 * remote config. Returns null when there is no remote config or it carries no
 * engine bundle.
 */
internal object EngineSourceProvider : JsConfigProvider {
    /**
     * Version, url and signature are copied unchanged into the bundle reference.
     */
    override suspend fun fetchConfig(): SignedBundleRef? =
        remoteConfig?.getConfig()?.engineJs?.let { SignedBundleRef(it.version, it.url, it.signature) }
}
