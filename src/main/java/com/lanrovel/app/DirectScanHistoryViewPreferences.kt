package com.lanrovel.app

/**
 * How the scan history list is shown: the saved counterpart of UiState's scan-history filter,
 * order and quality fields, kept by SecureStore under one key per field.
 */
internal data class DirectScanHistoryViewPreferences(
    val filter: DirectScanHistoryFilter,
    val newestFirst: Boolean,
    val protocolFilter: DirectScanProtocolFilter,
    val timelineFilter: DirectScanTimelineCompletenessFilter,
    val qualityOrder: DirectScanTimelineQualityOrder,
)
