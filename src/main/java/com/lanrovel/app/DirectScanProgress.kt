/*
 * Immutable snapshot of an active direct scan's elapsed time, phase, counters and events.
 */
package com.lanrovel.app

data class DirectScanProgress(
    val elapsedMs: Long,
    val phase: DirectScanPhase,
    val observedRecords: Int,
    val probes: DirectScanProbeSnapshot,
    val events: List<DirectScanEvent> = emptyList(),
)
