/*
 * Holds one time window's record counts and its nullable mDNS and SSDP response rates.
 */
package com.lanrovel.app

internal data class DirectScanPeriodSlice(
    val label: String,
    val recordCount: Int,
    val completeTimelines: Int,
    val unknownTimelines: Int,
    val eligibleScans: Int,
    val mdnsResponseRate: DirectScanObservedRate?,
    val ssdpResponseRate: DirectScanObservedRate?,
)
