package com.lanrovel.app

object DirectScanProgressPolicy {
    const val SCAN_WINDOW_MS = 12_000L

    // Upper bound for the progress fraction while a scan is still active.
    const val MAX_ACTIVE_FRACTION = 0.94f

    fun fraction(elapsedMs: Long): Float =
        (elapsedMs.coerceAtLeast(0L).toFloat() / SCAN_WINDOW_MS).coerceIn(0f, MAX_ACTIVE_FRACTION)

    fun status(progress: DirectScanProgress): String {
        val seconds = (progress.elapsedMs / 1_000L).coerceAtMost(12L)
        return "${seconds}" +
            "${progress.probes.mdnsServiceResponses}" +
            "${progress.probes.mdnsResolved}" +
            "${progress.probes.ssdpResponses}" +
            "${progress.observedRecords}"
    }
}
