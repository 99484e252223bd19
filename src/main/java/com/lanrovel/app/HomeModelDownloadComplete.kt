/*
 * Moves a finished download into the validating step and records the fetched file's absolute path.
 */
package com.lanrovel.app

import java.io.File

internal class HomeModelDownloadComplete(
    private val control: UpdateDownloadControl,
    private val model: HomeModel,
    private val fetched: File,
) {
    suspend operator fun invoke() {
        // If checkActive throws, it does so before any state is touched.
        control.checkActive()
        model.updateDownloadControl = null
        model.state = model.state.copy(
            updateOperation = "validating",
            updateProgress = null,
            updateDownloadedPath = fetched.absolutePath,
            updateMessage = "APK 下载完成，正在核对签名和版本…",
        )
    }
}
