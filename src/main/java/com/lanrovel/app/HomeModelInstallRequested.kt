/*
 * Ends the update operation after an install request, showing the given message and history while
 * keeping the downloaded path, verification and storage-trust flag unchanged.
 */
package com.lanrovel.app

internal class HomeModelInstallRequested(
    private val model: HomeModel,
    private val installHistory: Pair<List<UpdateHistoryEntry>, Boolean>,
    private val message: String,
) {
    suspend operator fun invoke() {
        model.updateDownloadControl = null
        model.state = model.state.copy(
            updateOperation = null,
            updateProgress = null,
            updateOperationCanCancel = false,
            updateMessage = message,
            updateHistory = installHistory.first,
        )
    }
}
