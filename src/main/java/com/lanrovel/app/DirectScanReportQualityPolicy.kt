/*
 * Reduces a session report to a quality verdict by clamping each count into the one before it:
 * available is at most 10, selected at most available, complete at most selected, and eligible at
 * most complete. This keeps the counts consistent whatever the report holds.
 */
package com.lanrovel.app

internal object DirectScanReportQualityPolicy {
    fun evaluate(report: DirectScanSessionReport): DirectScanReportQuality {
        val available = report.availableRecords.coerceIn(0, 10)
        val selected = report.totalRuns.coerceIn(0, available)
        val complete = report.completeTimelines.coerceIn(0, selected)
        val unknown = (selected - complete).coerceIn(0, selected)
        val eligible = report.eligibleScans.coerceIn(0, complete)
        return DirectScanReportQuality(
            state = when {
                available == 0 -> DirectScanReportQualityState.NO_HISTORY
                selected == 0 -> DirectScanReportQualityState.EMPTY_SCOPE
                complete == 0 || eligible == 0 -> DirectScanReportQualityState.NO_COMPLETE_TIMELINES
                // The first match wins, so available 10, selected 6, complete 5 and eligible 2
                // gives LOW_SAMPLE even though unknown is 1.
                eligible < 3 -> DirectScanReportQualityState.LOW_SAMPLE
                unknown > 0 -> DirectScanReportQualityState.PARTIAL_COVERAGE
                else -> DirectScanReportQualityState.READY
            },
            availableRecords = available,
            selectedRecords = selected,
            outsideScopeRecords = (available - selected).coerceAtLeast(0),
            completeTimelines = complete,
            unknownTimelines = unknown,
            eligibleScans = eligible,
        )
    }
}
