/*
 * Holds the previous and current window slices with their mDNS and SSDP percentage-point changes.
 */
package com.lanrovel.app

internal data class DirectScanPeriodComparison(
    val windowDays: Int,
    val previous: DirectScanPeriodSlice,
    val current: DirectScanPeriodSlice,
    val mdnsPercentagePointChange: Int?,
    val ssdpPercentagePointChange: Int?
)
