/*
 * Stores a verification result and the new history list, leaving the operation, progress, message
 * and storage-trust flag unchanged.
 */
package com.lanrovel.app

internal class HomeModelVerified(
    private val model: HomeModel,
    private val verification: UpdateArtifactVerification,
    private val verifiedHistory: Pair<List<UpdateHistoryEntry>, Boolean>,
) {
    suspend operator fun invoke() {
        model.state = model.state.copy(
            updateVerification = verification,
            updateHistory = verifiedHistory.first,
        )
    }
}
