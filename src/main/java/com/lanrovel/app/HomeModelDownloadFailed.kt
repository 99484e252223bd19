package com.lanrovel.app

internal class HomeModelDownloadFailed(
    private val model: HomeModel,
    private val historyResult: Pair<List<UpdateHistoryEntry>, Boolean>,
    private val error: Exception,
) {
    suspend operator fun invoke() {
        model.updateDownloadControl = null
        // Error text is capped at 300 characters; a storage note is appended when
        // historyResult.second is false, and trust follows it.
        model.state = model.state.copy(
            updateOperation = null,
            updateProgress = null,
            updateOperationCanCancel = false,
            updateDownloadedPath = null,
            updateVerification = null,
            updateMessage =
                (error.message?.take(300) ?: "APK 下载或校验失败。") +
                    if (historyResult.second) "" else "（更新记录未能写入安全存储）",
            updateHistory = historyResult.first,
            updateHistoryStorageTrusted = historyResult.second,
        )
    }
}
