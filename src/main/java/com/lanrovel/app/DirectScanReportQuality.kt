package com.lanrovel.app

/**
 * When built by the policy, counts nest: eligible ≤ complete ≤ selected ≤ available ≤ 10.
 */
data class DirectScanReportQuality(
    val state: DirectScanReportQualityState,
    val availableRecords: Int,
    val selectedRecords: Int,
    val outsideScopeRecords: Int,
    val completeTimelines: Int,
    val unknownTimelines: Int,
    val eligibleScans: Int,
    /** Expired history is deleted locally before this device can prove how many samples were removed. */
    val expiredRecordsKnown: Boolean = false,
)
