/*
 * Stores progress only for the current, still-downloading control.
 */
package com.lanrovel.app

internal class HomeModelProgressUpdate(
    private val model: HomeModel,
    private val control: UpdateDownloadControl,
    private val progress: UpdateDownloadProgress,
) {
    suspend operator fun invoke() {
        // Reference equality drops late reports once the control is cleared or replaced.
        if (model.updateDownloadControl === control &&
            model.state.updateOperation == "downloading"
        ) {
            model.state = model.state.copy(updateProgress = progress)
        }
    }
}
