/*
 * Parses a stored retention choice by its day count and counts the runs old enough to expire under
 * it.
 */
package com.lanrovel.app

internal object DirectScanHistoryRetentionPolicy {
    /**
     * Null or unmatched text such as "10" falls back to 30 days.
     */
    fun decode(raw: String?): DirectScanHistoryRetentionOption =
        DirectScanHistoryRetentionOption.entries.firstOrNull { it.days.toString() == raw }
            ?: DirectScanHistoryRetentionOption.DAYS_30

    fun expiredCount(
        runs: List<DirectScanRun>,
        nowMs: Long,
        option: DirectScanHistoryRetentionOption,
    ): Int {
        // A non-positive clock counts nothing, and runs stamped after now never count.
        if (nowMs <= 0L) return 0
        return runs.count { run ->
            run.completedAtMs <= nowMs && nowMs - run.completedAtMs >= option.retentionMs
        }
    }
}
