/*
 * Holds the runs taken from a backup, with counts of skipped expired and duplicate entries.
 */
package com.lanrovel.app

internal data class DirectScanHistoryBackupImport(
    val runs: List<DirectScanRun>,
    val expiredCount: Int,
    val duplicateCount: Int,
) {
    val skippedExpiredOrDuplicateCount: Int
        get() = expiredCount + duplicateCount
}
