/*
 * Forwards download progress to HomeModelProgressUpdate after switching to Dispatchers.Main, so
 * state changes run on the main thread.
 */
package com.lanrovel.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class HomeModelProgressCollector(
    private val model: HomeModel,
    private val control: UpdateDownloadControl,
) {
    suspend operator fun invoke(progress: UpdateDownloadProgress) = withContext(Dispatchers.Main) {
        HomeModelProgressUpdate(model, control, progress).invoke()
    }
}
