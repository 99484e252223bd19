/*
 * Checks for a newer release and re-verifies any cached APK for it. It then saves the check time
 * and result to the store, appends history events, and publishes everything to the model's state
 * on the main thread. Store and history writes run on the caller's context; only the state copy
 * moves to Dispatchers.Main. Any exception other than cancellation is recorded as a failed check.
 */
package com.lanrovel.app

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs one update check; both paths clear updateBusy and any download progress or error.
 */
internal suspend fun runUpdateCheck(
    model: HomeModel,
    installed: AppVersion,
) {
    try {
        // A null candidate means no newer release was found, and every later step treats that as
        // up to date.
        val candidate = GitHubUpdateClient().findUpdate(installed)
        // Re-verify a cached APK for this release; a cached file that fails verification is deleted.
        val restoredDownload = candidate?.let { update ->
            UpdateCacheMaintenance.findVerifiedDownload(model.context.cacheDir, update)
                ?.let { file -> runCatching { file to UpdateInstaller.verify(model.context, file, update) }
                    .onFailure { UpdateCacheMaintenance.deleteVerifiedDownload(model.context.cacheDir, file.absolutePath) }
                    .getOrNull()
                    ?.also { UpdateCacheMaintenance.removeSupersededDownloads(model.context.cacheDir, file) }
                }
        }
        val historyResult = model.appendUpdateEvent(
            if (candidate == null) UpdateEventKind.CHECK_CURRENT else UpdateEventKind.CHECK_AVAILABLE,
            candidate?.tag,
        )
        // Each Pair holds the history list first and whether the write succeeded second; when a
        // download is restored, the later DOWNLOAD_RESTORED result is the one shown in state and
        // used for the storage note.
        val restoredHistoryResult = if (restoredDownload != null) {
            model.appendUpdateEvent(UpdateEventKind.DOWNLOAD_RESTORED, candidate?.tag)
        } else {
            historyResult
        }
        val checkedAt = System.currentTimeMillis()
        val lastResult = candidate?.tag ?: "up-to-date"
        // The stored last result is the candidate's tag, or "up-to-date" when there is none.
        model.store.saveUpdateCheck(checkedAt, lastResult)
        withContext(Dispatchers.Main) {
            // The message covers three cases: no candidate, a candidate whose APK was restored, or
            // a candidate still to be downloaded by hand; a note is added when the history write
            // failed.
            model.state = model.state.copy(
                updateBusy = false,
                updateCandidate = candidate,
                updateDownloadedPath = restoredDownload?.first?.absolutePath,
                updateVerification = restoredDownload?.second,
                updateHistory = restoredHistoryResult.first,
                updateLastCheckedAt = checkedAt,
                updateLastResult = lastResult,
                updateMessage = (if (candidate == null) {
                    "当前没有比已安装版本更新且包含有效 SHA-256 的 GitHub Release。"
                } else if (restoredDownload != null) {
                    "已恢复并重新校验 ${candidate.tag} 的 APK，可继续安装。"
                } else {
                    "发现 ${candidate.tag}，请查看完整更新说明和 APK SHA-256 后手动下载。"
                }) + (if (restoredHistoryResult.second) "" else "（更新记录未能写入安全存储）"),
                updateProgress = null,
                updateDownloadError = null,
                updateHistoryLoadFailed = false,
            )
        }
    } catch (cancelled: CancellationException) {
        // A cancelled check is no failed one: nothing is recorded for it.
        throw cancelled
    } catch (exception: Exception) {
        val checkedAt = System.currentTimeMillis()
        // A failure is saved as "failed" with a CHECK_FAILED event that has no tag.
        model.store.saveUpdateCheck(checkedAt, "failed")
        val historyResult = model.appendUpdateEvent(UpdateEventKind.CHECK_FAILED, null)
        withContext(Dispatchers.Main) {
            // Any candidate and restored download are cleared; the message is the exception text
            // cut to 300 characters, or the default text when the exception has no message.
            model.state = model.state.copy(
                updateBusy = false,
                updateCandidate = null,
                updateDownloadedPath = null,
                updateVerification = null,
                updateLastCheckedAt = checkedAt,
                updateLastResult = "failed",
                updateHistory = historyResult.first,
                updateMessage = (exception.message?.take(300)
                    ?: "更新检查失败，请检查网络连接。") +
                    (if (historyResult.second) "" else "（更新记录未能写入安全存储）"),
                updateProgress = null,
                updateDownloadError = null,
                updateHistoryLoadFailed = false,
            )
        }
    }
}
