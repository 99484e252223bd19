/*
 * Records one completed direct scan with its summary text and events; each run gets a fresh random
 * UUID id unless one is given.
 */
package com.lanrovel.app

import java.util.UUID

internal data class DirectScanRun(
    val completedAtMs: Long,
    val summary: String,
    val runId: String = UUID.randomUUID().toString(),
    val events: List<DirectScanEvent> = emptyList(),
    val eventTimelineComplete: Boolean = false
)
