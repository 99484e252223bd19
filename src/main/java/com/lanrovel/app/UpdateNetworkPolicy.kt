/*
 * Rules for accepting a release asset and the URLs used to download it. isValidAsset checks the
 * asset's metadata. isAllowedApiAssetUrl accepts only HTTPS on api.github.com, on the default
 * port, with no user info, and with exactly the path that UpdateChannel builds for the same asset
 * id. isAllowedDownloadRedirect limits redirects to HTTPS on two asset hosts.
 */
package com.lanrovel.app

import java.net.URL
import java.util.Locale

internal object UpdateNetworkPolicy {
    /**
     * 100 MiB, which is 104,857,600 bytes.
     */
    const val MAX_APK_BYTES = 100L * 1024L * 1024L
    private const val API_HOST = "api.github.com"
    private val assetHosts = setOf(
        "release-assets.githubusercontent.com",
        "objects.githubusercontent.com",
    )

    fun isValidAsset(asset: ReleaseApk): Boolean =
        asset.id > 0L &&
            asset.name.endsWith(".apk", ignoreCase = true) &&
            asset.size in 1..MAX_APK_BYTES &&
            asset.digest?.matches(Regex("^sha256:[0-9a-fA-F]{64}$")) == true

    /**
     * A malformed URL throws, and runCatching turns that into false.
     */
    fun isAllowedApiAssetUrl(raw: String, id: Long): Boolean = runCatching {
        val url = URL(raw)
        url.protocol == "https" &&
            url.host.equals(API_HOST, ignoreCase = true) &&
            url.port in listOf(-1, 443) &&
            url.path == URL(UpdateChannel.assetApi(id)).path &&
            url.userInfo == null
    }.getOrDefault(false)

    fun isAllowedDownloadRedirect(raw: String): Boolean = runCatching {
        val url = URL(raw)
        url.protocol == "https" &&
            url.host.lowercase(Locale.ROOT) in assetHosts &&
            url.port in listOf(-1, 443) &&
            url.userInfo == null
    }.getOrDefault(false)
}
