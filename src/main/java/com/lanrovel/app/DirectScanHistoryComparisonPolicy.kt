/*
 * Compares two distinct scan runs by ordering them by completion time, summarizing each through
 * the report policy, and pairing their counts as before/after deltas with timeline differences.
 */
package com.lanrovel.app

internal object DirectScanHistoryComparisonPolicy {
    fun compare(first: DirectScanRun, second: DirectScanRun): DirectScanHistoryComparison? {
        // Comparing a run with itself returns null instead of a comparison.
        if (first.runId == second.runId) return null
        // Equal completion times keep the argument order.
        val ordered = if (first.completedAtMs <= second.completedAtMs) first to second else second to first
        val earlier = ordered.first
        val later = ordered.second
        val earlierReport = DirectScanReportSummaryPolicy.from(earlier)
        val laterReport = DirectScanReportSummaryPolicy.from(later)
        // The issue codes from both reports are joined and sorted by name, so a code present in
        // only one run still gets a delta.
        val codes = (earlierReport?.issueCodeCounts.orEmpty().keys + laterReport?.issueCodeCounts.orEmpty().keys)
            .sortedBy { it.name }
        // A missing report leaves the mDNS and SSDP deltas null, while an absent issue code counts
        // as zero.
        return DirectScanHistoryComparison(
            earlier = earlier,
            later = later,
            earlierOutcome = DirectScanOutcomePolicy.classify(earlier.summary),
            laterOutcome = DirectScanOutcomePolicy.classify(later.summary),
            mdns = DirectScanCountDelta(
                before = earlierReport?.mdnsDeviceRecords,
                after = laterReport?.mdnsDeviceRecords,
            ),
            ssdp = DirectScanCountDelta(
                before = earlierReport?.ssdpUpnpDeviceRecords,
                after = laterReport?.ssdpUpnpDeviceRecords,
            ),
            diagnosticCodeCounts = codes.associateWith { code ->
                DirectScanCountDelta(
                    before = earlierReport?.issueCodeCounts?.get(code) ?: 0,
                    after = laterReport?.issueCodeCounts?.get(code) ?: 0,
                )
            },
            timelineDeltas = DirectScanTimelineComparisonPolicy.compare(earlier, later),
            timelineCompleteness = DirectScanTimelineComparisonPolicy.completenessLabel(earlier, later),
        )
    }
}
