package com.lanrovel.app

/** Report analysis settings. */
data class DirectScanReportSettings(
    val preset: DirectScanReportPreset = DirectScanReportPreset.OVERVIEW,
    val sections: Set<DirectScanReportSection> = DirectScanReportPreset.OVERVIEW.sections,
    val scope: DirectScanReportScope = DirectScanReportScope.ALL_RETAINED,
    val periodWindow: DirectScanPeriodWindow = DirectScanPeriodWindow.SEVEN_DAYS,
)
