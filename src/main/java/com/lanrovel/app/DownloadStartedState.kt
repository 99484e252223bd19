/*
 * Replaces only the state's update history with the started download's list.
 */
package com.lanrovel.app

internal fun applyDownloadStartedState(
    model: HomeModel,
    startedHistory: Pair<List<UpdateHistoryEntry>, Boolean>,
) {
    model.state = model.state.copy(
    updateHistory = startedHistory.first,
    )
}
