/*
 * Downloads an update package, or reuses one already on disk, then verifies it and asks the system
 * to install it. Each stage appends an update event and publishes it on the main thread, while
 * verification runs on the IO dispatcher. Any failure or cancellation deletes whatever package
 * file is held at that point, including a reused one, before recording the outcome.
 */
package com.lanrovel.app

import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HomeModel.downloadAndInstallUpdate(
    existing: File?,
    candidate: UpdateCandidate,
    control: UpdateDownloadControl,
) {
    // Held outside the try so both catch blocks can delete the file; it stays null if the download
    // itself throws.
    var apkFile = existing
    try {
        val startedEvents = appendUpdateEvent(UpdateEventKind.DOWNLOAD_STARTED, candidate.tag)
        withContext(Dispatchers.Main) { publishStarted(startedEvents) }
        if (apkFile == null) {
            val download = GitHubUpdateClient().download(
                candidate,
                context.cacheDir,
                control,
                fetchedProgress(control),
            )
            apkFile = download
            // Checked again after the download returns, so the fetched state is published only
            // while the control is still active.
            control.checkActive()
            withContext(Dispatchers.Main) { publishFetched(control, download) }
        }
        val downloadedFile = apkFile ?: error("APK 下载未完成。")
        val verification = withContext(Dispatchers.IO) {
            verifyDownload(downloadedFile, candidate)
        }
        // Reached only when verification did not throw, so a failed check leaves other cached
        // downloads untouched.
        UpdateCacheMaintenance.removeSupersededDownloads(
            context.cacheDir,
            downloadedFile,
        )
        val verifiedEvents = appendUpdateEvent(UpdateEventKind.DOWNLOAD_VERIFIED, candidate.tag)
        withContext(Dispatchers.Main) { publishVerified(verification, verifiedEvents) }
        val installResult = withContext(Dispatchers.Main) { installRequest(verification) }
        val installMessage = when (installResult) {
            InstallRequestResult.Launched -> "Android 安装器已打开。请核对应用名称和版本，并在系统提示中确认安装。"
            InstallRequestResult.PermissionRequired -> "请在系统设置中允许 Gather Home 安装未知来源应用，然后返回此页再次点“继续安装”。"
        }
        // Any result other than Launched, here PermissionRequired, is logged as a permission
        // event.
        val installEventKind = if (installResult == InstallRequestResult.Launched) {
            UpdateEventKind.INSTALL_LAUNCHED
        } else {
            UpdateEventKind.INSTALL_PERMISSION
        }
        val installEvents = appendUpdateEvent(installEventKind, candidate.tag)
        withContext(Dispatchers.Main) { publishInstall(installEvents, installMessage) }
    } catch (cancelled: UpdateDownloadCancelled) {
        apkFile?.let {
            UpdateCacheMaintenance.deleteVerifiedDownload(context.cacheDir, it.absolutePath)
        }
        val cancelledEvents = appendUpdateEvent(UpdateEventKind.DOWNLOAD_CANCELLED, candidate.tag)
        withContext(Dispatchers.Main) { publishCancelled(cancelledEvents) }
    } catch (error: Exception) {
        apkFile?.let {
            UpdateCacheMaintenance.deleteVerifiedDownload(context.cacheDir, it.absolutePath)
        }
        // A cancelled coroutine leaves no file and records no failure.
        if (error is CancellationException) throw error
        val failedEvents = appendUpdateEvent(UpdateEventKind.DOWNLOAD_FAILED, candidate.tag)
        withContext(Dispatchers.Main) { publishFailed(failedEvents, error) }
    }
}
