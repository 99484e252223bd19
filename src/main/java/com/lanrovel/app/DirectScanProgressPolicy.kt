/*
 * Turns elapsed scan time into a capped progress fraction, and builds a Chinese status line from a
 * progress snapshot's probe and record counters.
 */
package com.lanrovel.app

object DirectScanProgressPolicy {
    const val SCAN_WINDOW_MS = 12_000L

    // Upper bound for the progress fraction while a scan is still active.
    const val MAX_ACTIVE_FRACTION = 0.94f

    /**
     * Negative time counts as zero. For example, 6,000 ms gives 0.5, and anything past 11,280 ms
     * stays at 0.94.
     */
    fun fraction(elapsedMs: Long): Float =
        (elapsedMs.coerceAtLeast(0L).toFloat() / SCAN_WINDOW_MS).coerceIn(0f, MAX_ACTIVE_FRACTION)

    fun status(progress: DirectScanProgress): String {
        val seconds = (progress.elapsedMs / 1_000L).coerceAtMost(12L)
        return "已扫描 ${seconds}/12 秒；" +
            "mDNS 响应 ${progress.probes.mdnsServiceResponses}，" +
            "已解析 ${progress.probes.mdnsResolved}；" +
            "SSDP 响应 ${progress.probes.ssdpResponses}；" +
            "已记录 ${progress.observedRecords} 台设备"
    }
}
