/*
 * Pairs two scan runs, earlier then later, with their outcomes, mDNS, SSDP and per-issue-code
 * count deltas, and their timeline differences.
 */
package com.lanrovel.app

internal data class DirectScanHistoryComparison(
    val earlier: DirectScanRun,
    val later: DirectScanRun,
    val earlierOutcome: DirectScanOutcome,
    val laterOutcome: DirectScanOutcome,
    val mdns: DirectScanCountDelta,
    val ssdp: DirectScanCountDelta,
    val diagnosticCodeCounts: Map<DiscoveryIssueCode, DirectScanCountDelta>,
    val timelineDeltas: List<DirectScanTimelineDelta>,
    val timelineCompleteness: String,
)
