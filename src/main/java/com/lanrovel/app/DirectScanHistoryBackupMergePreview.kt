/*
 * Holds the merged run list with counts of retained incoming, duplicate and capacity-dropped runs.
 */
package com.lanrovel.app

internal data class DirectScanHistoryBackupMergePreview(
    val mergedRuns: List<DirectScanRun>,
    val retainedIncomingCount: Int,
    val duplicateWithExistingCount: Int,
    val capacityDroppedCount: Int,
)
