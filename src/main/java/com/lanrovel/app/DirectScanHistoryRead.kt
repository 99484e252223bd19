/*
 * Result of a history read: the surviving runs, whether a rewrite is still owed, and how many
 * entries were dropped.
 */
package com.lanrovel.app

internal data class DirectScanHistoryRead(
    val runs: List<DirectScanRun>,
    val cleanupPending: Boolean,
    val discardedEntryCount: Int = 0,
)
