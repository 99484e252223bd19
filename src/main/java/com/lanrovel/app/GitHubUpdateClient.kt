/*
 * Checks a public GitHub releases feed for a newer build and downloads the chosen APK into the app
 * cache with size and SHA-256 checks. findUpdate fetches the releases list through readApi and
 * passes the parsed releases, together with the installed version, to the selector. download asks
 * the asset API endpoint for the file and follows at most one redirect, and only to a host the
 * policy allows. It streams the bytes into a .part file while hashing them, and renames that file
 * to its final name only after both checks pass. The UpdateDownloadControl gets each open
 * connection attached and is polled between steps, so a cancellation stops the transfer.
 */
package com.lanrovel.app

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

internal class GitHubUpdateClient {
    suspend fun findUpdate(installed: AppVersion): UpdateCandidate? = withContext(Dispatchers.IO) {
        val response = readApi(
            UpdateChannel.RELEASES_API,
            "application/vnd.github+json",
        )
        // JSONArray(response) throws if the body is not a JSON array, so a malformed body fails
        // here before it reaches the parser.
        val releases = GitHubReleaseParser.parse(JSONArray(response).toString())
        UpdateReleaseSelector.select(releases, installed)
    }

    suspend fun download(
        candidate: UpdateCandidate,
        cacheDir: File,
        control: UpdateDownloadControl = UpdateDownloadControl(),
        onProgress: suspend (UpdateDownloadProgress) -> Unit = {},
    ): File = withContext(Dispatchers.IO) {
        val asset = candidate.apk
        require(UpdateNetworkPolicy.isValidAsset(asset)) { "Release APK 信息无效。" }
        val directory = File(cacheDir, "gather-updates")
        check(directory.exists() || directory.mkdirs()) { "无法准备更新缓存目录。" }
        // The name depends only on the version, so downloading the same version again reuses the
        // same path; any old file there is removed just below.
        val destination = File(directory, "gather-home-${candidate.version.versionName()}.apk")
        val partial = File(directory, destination.name + ".part")
        // renameTo at the end may not replace an existing file, so a leftover copy is deleted up
        // front.
        if (destination.exists()) {
            check(destination.delete()) { "无法清理缓存中的旧 APK。" }
        }
        val apiUrl = UpdateChannel.assetApi(asset.id)
        require(UpdateNetworkPolicy.isAllowedApiAssetUrl(apiUrl, asset.id)) {
            "Release 下载地址无效。"
        }
        // Both connections are nullable so the finally block can disconnect whichever one is still
        // open when an error or cancellation hits.
        var apiConnection: HttpsURLConnection? = null
        var cdnConnection: HttpsURLConnection? = null
        try {
            control.checkActive()
            apiConnection = (URL(apiUrl).openConnection() as HttpsURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                // Redirects are not followed automatically, so the Location target can be checked
                // against UpdateNetworkPolicy before any request goes there.
                instanceFollowRedirects = false
                requestMethod = "GET"
                setRequestProperty("Accept", "application/octet-stream")
                setRequestProperty("X-GitHub-Api-Version", "2022-11-28")
                setRequestProperty("User-Agent", "Gather-Home-Android-Updater")
            }
            control.attach(apiConnection)
            val apiStatus = apiConnection.responseCode
            val downloadConnection = when (apiStatus) {
                // A 200 answer with a JSON content type means the API sent back metadata instead
                // of the APK bytes, so it is rejected.
                HttpURLConnection.HTTP_OK -> apiConnection.also {
                    val contentType = it.contentType.orEmpty().lowercase()
                    if ("json" in contentType) {
                        error("GitHub 没有返回 APK 文件。请稍后重试或联系维护者。")
                    }
                }
                HttpURLConnection.HTTP_MOVED_PERM,
                HttpURLConnection.HTTP_MOVED_TEMP,
                307,
                308,
                -> {
                    // The API connection is closed before the Location check, so it is already
                    // released even when the redirect target is refused.
                    val location = apiConnection.getHeaderField("Location")
                    control.detach(apiConnection)
                    apiConnection.disconnect()
                    check(!location.isNullOrBlank() && UpdateNetworkPolicy.isAllowedDownloadRedirect(location)) {
                        "GitHub 返回了不受信任的下载地址。"
                    }
                    cdnConnection = (URL(location).openConnection() as HttpsURLConnection).apply {
                        connectTimeout = CONNECT_TIMEOUT_MS
                        readTimeout = READ_TIMEOUT_MS
                        instanceFollowRedirects = false
                        requestMethod = "GET"
                        setRequestProperty("Accept", "application/octet-stream")
                        setRequestProperty("User-Agent", "Gather-Home-Android-Updater")
                    }
                    // Cleared after the hand-off so the finally block does not detach and
                    // disconnect the API connection a second time.
                    apiConnection = null
                    control.attach(cdnConnection)
                    val cdnStatus = cdnConnection.responseCode
                    // The CDN connection does not follow redirects either, so any answer other
                    // than 200, including another redirect, fails here.
                    check(cdnStatus == HttpURLConnection.HTTP_OK) { "APK 下载失败（HTTP $cdnStatus）。" }
                    cdnConnection
                }
                else -> error(
                    when (apiStatus) {
                        HttpURLConnection.HTTP_UNAUTHORIZED -> "公开更新仓库意外要求授权，请稍后重试或联系维护者。"
                        HttpURLConnection.HTTP_FORBIDDEN -> "GitHub 暂时限制了更新请求，请稍后重试。"
                        HttpURLConnection.HTTP_NOT_FOUND -> "公开更新仓库中找不到此 APK。请稍后重试或联系维护者。"
                        else -> "APK 下载失败（HTTP $apiStatus）。"
                    },
                )
            }
            control.checkActive()
            // Clears a stale partial file from an earlier attempt; a failed delete is ignored
            // because outputStream() truncates the file anyway.
            runCatching { partial.delete() }
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(32 * 1024)
            var total = 0L
            var lastProgressAt = 0L
            var lastProgressBytes = 0L
            onProgress(UpdateDownloadProgress(0L, asset.size))
            downloadConnection.inputStream.use { input ->
                partial.outputStream().use { output ->
                    while (true) {
                        // Activity is checked before and after each blocking read, so a
                        // cancellation during the read is noticed before those bytes are hashed or
                        // written.
                        control.checkActive()
                        val count = input.read(buffer)
                        control.checkActive()
                        if (count < 0) break
                        if (count == 0) continue
                        total += count
                        // Hard cap of 100 MiB, independent of the size declared by the release.
                        check(
                            total <= UpdateNetworkPolicy.MAX_APK_BYTES &&
                                total <= asset.size,
                        ) { "下载文件超过 Release 声明大小。" }
                        digest.update(buffer, 0, count)
                        output.write(buffer, 0, count)
                        val now = System.nanoTime()
                        // Progress is throttled: it is reported at completion, after each further
                        // 512 KiB, or once 250 ms have passed. With 32 KiB reads, a fast link
                        // reports about every 16 reads.
                        if (
                            total == asset.size ||
                            total - lastProgressBytes >= PROGRESS_INTERVAL_BYTES ||
                            now - lastProgressAt >= PROGRESS_INTERVAL_NS
                        ) {
                            onProgress(UpdateDownloadProgress(total, asset.size))
                            lastProgressAt = now
                            lastProgressBytes = total
                        }
                    }
                    // Forces the bytes to storage before the stream is closed and the file
                    // renamed.
                    output.fd.sync()
                }
            }
            control.checkActive()
            // A stream that ends early leaves total below the declared size and fails here.
            // Overruns were already stopped inside the loop.
            check(total == asset.size) { "APK 大小与 Release 信息不一致。" }
            // The digest becomes lowercase hex, and the expected value is lowercased too, so an
            // uppercase release digest still matches. When the release gives no digest, only the
            // size check applies.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            val expected = asset.digest?.removePrefix("sha256:")
            check(expected == null || MessageDigest.isEqual(
                actual.toByteArray(Charsets.UTF_8),
                expected.lowercase().toByteArray(Charsets.UTF_8),
            )) {
                "APK SHA-256 校验失败。"
            }
            control.checkActive()
            // Renaming only after verification means the destination name never holds bytes that
            // failed the size or hash check.
            check(partial.renameTo(destination)) { "无法保存已校验的 APK。" }
            destination
        } catch (error: Exception) {
            // Every failure removes the partial file. If the control was cancelled, any
            // destination file is removed too, and the error is replaced by
            // UpdateDownloadCancelled so callers can tell cancellation apart from real failures.
            partial.delete()
            if (control.cancelled) {
                destination.delete()
                throw UpdateDownloadCancelled()
            }
            throw error
        } finally {
            apiConnection?.let {
                control.detach(it)
                it.disconnect()
            }
            cdnConnection?.let {
                control.detach(it)
                it.disconnect()
            }
        }
    }

    /**
     * Fetches an api.github.com URL over HTTPS and returns the body as UTF-8 text. Any status
     * outside 200..299 disconnects and throws a message chosen by the status code.
     */
    private fun readApi(url: String, accept: String): String {
        val target = URL(url)
        check(target.protocol == "https" && target.host == "api.github.com") { "更新服务地址无效。" }
        val connection = (target.openConnection() as HttpsURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            instanceFollowRedirects = false
            requestMethod = "GET"
            setRequestProperty("Accept", accept)
            setRequestProperty("X-GitHub-Api-Version", "2022-11-28")
            setRequestProperty("User-Agent", "Gather-Home-Android-Updater")
        }
        val code = connection.responseCode
        if (code !in 200..299) {
            connection.disconnect()
            error(
                when (code) {
                    HttpURLConnection.HTTP_UNAUTHORIZED -> "公开更新仓库意外要求授权，请稍后重试。"
                    HttpURLConnection.HTTP_FORBIDDEN -> "GitHub 暂时限制了更新请求，请稍后重试。"
                    HttpURLConnection.HTTP_NOT_FOUND -> "找不到公开更新仓库或 Release。请检查网络，或稍后重试。"
                    else -> "更新检查失败（HTTP $code）。"
                },
            )
        }
        return try {
            connection.inputStream.use {
                // The body is read through readBounded with a 2 MiB limit, and the connection is
                // disconnected in the finally block whether or not the read succeeds.
                String(it.readBounded(MAX_RELEASES_RESPONSE_BYTES), Charsets.UTF_8)
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The timeouts are in milliseconds for HttpURLConnection. PROGRESS_INTERVAL_NS is 250 ms in
     * System.nanoTime units, and PROGRESS_INTERVAL_BYTES is 512 KiB.
     */
    private companion object {
        const val CONNECT_TIMEOUT_MS = 12_000
        const val READ_TIMEOUT_MS = 30_000
        const val MAX_RELEASES_RESPONSE_BYTES = 2 * 1024 * 1024
        const val PROGRESS_INTERVAL_BYTES = 512L * 1024L
        const val PROGRESS_INTERVAL_NS = 250_000_000L
    }
}
