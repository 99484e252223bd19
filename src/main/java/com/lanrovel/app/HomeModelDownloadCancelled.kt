/*
 * Resets the update state after a cancelled APK download, storing the supplied history and its
 * storage-trust flag.
 */
package com.lanrovel.app

internal class HomeModelDownloadCancelled(
    private val model: HomeModel,
    private val historyResult: Pair<List<UpdateHistoryEntry>, Boolean>,
) {
    suspend operator fun invoke() {
        // Clearing the control first means late progress reports for this download no longer match
        // and are dropped.
        model.updateDownloadControl = null
        // Path and verification are cleared together; storage trust follows the pair's Boolean.
        model.state = model.state.copy(
            updateOperation = null,
            updateProgress = null,
            updateOperationCanCancel = false,
            updateDownloadedPath = null,
            updateVerification = null,
            updateMessage = "下载已取消，未完成的临时 APK 已清理。",
            updateHistory = historyResult.first,
            updateHistoryStorageTrusted = historyResult.second,
        )
    }
}
