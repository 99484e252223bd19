/*
 * Holds one parsed scan summary: outcome, optional record counts, and tallies per issue code.
 */
package com.lanrovel.app

internal data class DirectScanReportSummary(
    val outcome: DirectScanOutcome,
    val mdnsDeviceRecords: Int?,
    val ssdpUpnpDeviceRecords: Int?,
    val issueCodeCounts: Map<DiscoveryIssueCode, Int>
)
