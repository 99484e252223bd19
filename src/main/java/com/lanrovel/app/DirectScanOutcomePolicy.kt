/*
 * Maps a free-text scan summary to a DirectScanOutcome by matching its leading phrase. A null
 * summary or one with no matching prefix yields UNKNOWN.
 */
package com.lanrovel.app

object DirectScanOutcomePolicy {
    fun classify(summary: String?): DirectScanOutcome {
        // Trimming lets a known prefix still match when the summary starts with whitespace.
        val text = summary?.trim().orEmpty()
        // Checks run in order and the first matching prefix wins.
        return when {
            text.startsWith("已取消本次局域网扫描") -> DirectScanOutcome.CANCELLED
            text.startsWith("应用离开前台") -> DirectScanOutcome.BACKGROUND_STOP
            text.startsWith("扫描完成：") -> DirectScanOutcome.COMPLETE
            text.startsWith("扫描部分受限：") -> DirectScanOutcome.PARTIAL
            text.startsWith("未连接到可用") || text.startsWith("扫描失败：") -> DirectScanOutcome.FAILED
            else -> DirectScanOutcome.UNKNOWN
        }
    }
}
