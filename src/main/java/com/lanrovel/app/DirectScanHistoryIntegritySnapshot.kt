/*
 * Carries the counts, cleanup flag and epoch-millisecond timestamp that one integrity report
 * renders.
 */
package com.lanrovel.app

data class DirectScanHistoryIntegritySnapshot(
    val retainedRunCount: Int,
    val removedEntryCount: Int,
    val cleanupPending: Boolean,
    val generatedAtMs: Long,
)
