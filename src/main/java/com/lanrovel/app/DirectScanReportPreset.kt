/*
 * Named report presets, each pairing a display label with a fixed set of report sections.
 */
package com.lanrovel.app

enum class DirectScanReportPreset(
    val label: String,
    val sections: Set<DirectScanReportSection>,
) {
    OVERVIEW(
        label = "概览",
        sections = setOf(DirectScanReportSection.DURATION_AND_RESPONSES),
    ),
    DISCOVERY(
        label = "发现与描述",
        sections = setOf(
            DirectScanReportSection.DURATION_AND_RESPONSES,
            DirectScanReportSection.UPNP_DESCRIPTION,
        ),
    ),
    PERIOD_TREND(
        label = "周期趋势",
        sections = setOf(
            DirectScanReportSection.DURATION_AND_RESPONSES,
            DirectScanReportSection.PERIOD_COMPARISON,
        ),
    ),
    /**
     * Preset lookups skip CUSTOM explicitly, so its empty set never matches anything by content.
     */
    CUSTOM(
        label = "自定义",
        sections = emptySet(),
    ),
}
