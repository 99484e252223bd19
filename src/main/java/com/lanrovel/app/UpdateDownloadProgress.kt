/*
 * Reports bytes received against the expected total, with a completion fraction.
 */
package com.lanrovel.app

internal data class UpdateDownloadProgress(
    val receivedBytes: Long,
    val totalBytes: Long,
) {
    val fraction: Float
        get() = if (totalBytes > 0L) {
            (receivedBytes.toFloat() / totalBytes).coerceIn(0f, 1f)
        } else {
            // An unknown or zero total reports 0 rather than dividing by zero.
            0f
        }
}
