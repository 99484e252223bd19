/*
 * Holds one scan report's figures as fixed values: counts of runs, timelines and UPnP description
 * attempts, plus duration bands, observed response rates and a comparison with the adjacent
 * period.
 */
package com.lanrovel.app

/**
 * As a data class, its equality and copy cover every field; the four rate fields are nullable, so
 * a report can hold its counts without a rate.
 */
internal data class DirectScanSessionReport(
    val scope: DirectScanReportScope,
    val availableRecords: Int,
    val totalRuns: Int,
    val completeTimelines: Int,
    val unknownTimelines: Int,
    val eligibleScans: Int,
    val durationSampleCount: Int,
    val durationBands: Map<DirectScanDurationBand, Int>,
    val mdnsResponseRate: DirectScanObservedRate?,
    val ssdpResponseRate: DirectScanObservedRate?,
    val upnpDescriptionAttempts: Int,
    val upnpDescriptionSuccesses: Int,
    val upnpDescriptionFailures: Int,
    val upnpDescriptionSuccessRate: DirectScanObservedRate?,
    val adjacentPeriodComparison: DirectScanPeriodComparison
)
