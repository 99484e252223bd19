package com.lanrovel.app

enum class DirectScanReportPreset(
    val label: String,
    val sections: Set<DirectScanReportSection>,
) {
    OVERVIEW(
        label = "",
        sections = setOf(DirectScanReportSection.DURATION_AND_RESPONSES),
    ),
    DISCOVERY(
        label = "",
        sections = setOf(
            DirectScanReportSection.DURATION_AND_RESPONSES,
            DirectScanReportSection.UPNP_DESCRIPTION,
        ),
    ),
    PERIOD_TREND(
        label = "",
        sections = setOf(
            DirectScanReportSection.DURATION_AND_RESPONSES,
            DirectScanReportSection.PERIOD_COMPARISON,
        ),
    ),
    CUSTOM(
        label = "",
        sections = emptySet(),
    ),
}
